package com.veldario.vpn.core.vpn

/**
 * A classified connect failure: what kind of problem it is, plus how many
 * distinct routes were tried.
 */
data class ConnectFailure(
    val kind: ConnectFailureKind,
    val routesTried: Int = 0,
) {
    /** The action implied by [kind]. */
    val action: ConnectFailureAction get() = kind.action
}
