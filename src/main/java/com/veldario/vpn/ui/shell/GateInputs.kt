package com.veldario.vpn.ui.shell

/**
 * Every first-use gate field, as one typed value, so callers pass a single object instead of a row of positional
 * flags.
 */
data class GateInputs(
    val rooted: Boolean,
    val preferencesLoaded: Boolean,
    val languageChosen: Boolean,
    val dashboardLoaded: Boolean,
    val dashboardFailed: Boolean,
    val mandatoryUpdate: Boolean,
    val tutorialPending: Boolean,
    val signInRequested: Boolean = false,
    val welcomePending: Boolean = false,
    val pairPending: Boolean = false,
)
