package com.veldario.vpn.ui.shell

/** The mutually-exclusive blocking gate the shell shows instead of the main tabs. */
internal enum class AppGate {
    RootBlocked,
    Loading,
    Language,
    SignIn,
    UpdateRequired,
    Tutorial,
    Welcome,
    Ready,
}

/**
 * Picks the single gate to show, in priority order: root block, loading preferences, language
 * choice, mandatory update, sign-in after a failed dashboard load, loading dashboard, requested
 * sign-in or pending pairing, tutorial, welcome, and finally the main shell.
 */
internal fun resolveAppGate(inputs: GateInputs): AppGate = when {
    inputs.rooted -> AppGate.RootBlocked
    !inputs.preferencesLoaded -> AppGate.Loading
    !inputs.languageChosen -> AppGate.Language
    // A mandatory update outranks every dashboard state, so it blocks even while the dashboard is
    // loading or has failed.
    inputs.mandatoryUpdate -> AppGate.UpdateRequired
    // Must precede the plain loading check; otherwise a failed dashboard load would stay on
    // Loading.
    !inputs.dashboardLoaded && inputs.dashboardFailed -> AppGate.SignIn
    !inputs.dashboardLoaded -> AppGate.Loading
    // Only reached once the dashboard has loaded.
    inputs.signInRequested || inputs.pairPending -> AppGate.SignIn
    inputs.tutorialPending -> AppGate.Tutorial
    inputs.welcomePending -> AppGate.Welcome
    else -> AppGate.Ready
}
