package com.veldario.vpn.core.vpn

/**
 * Each kind fixes exactly one action. ConnectFailure.action reads it, so remapping here changes
 * what every failure suggests.
 */
enum class ConnectFailureKind(val action: ConnectFailureAction) {
    /** Several routes died with blocking-shaped outcomes (no traffic /
     *  handshake drops) while the local link works. */
    OperatorBlocking(ConnectFailureAction.TryBest),

    /** The account's subscription has ended. */
    SubscriptionEnded(ConnectFailureAction.Renew),

    /** The device's own link is down. */
    NoInternet(ConnectFailureAction.CheckConnection),

    /** Routes with other outcomes, or mixed evidence. */
    ServerProblem(ConnectFailureAction.Report),
}
