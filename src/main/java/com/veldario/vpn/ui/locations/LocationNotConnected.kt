package com.veldario.vpn.ui.locations

/**
 * Predicate for first(): matches once manual mode is off, the inverse of exactRouteReady.
 */
private suspend fun locationNotConnected(manualMode: Boolean): Boolean = !manualMode
