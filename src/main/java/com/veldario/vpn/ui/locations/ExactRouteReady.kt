package com.veldario.vpn.ui.locations

/**
 * Predicate for first(): matches once manual mode is on; suspend fits first's parameter.
 */
private suspend fun exactRouteReady(manualMode: Boolean): Boolean = manualMode
