package com.veldario.vpn.core.vpn

/** The action a [ConnectFailureKind] suggests to the user. */
enum class ConnectFailureAction { TryBest, Renew, CheckConnection, Report }
