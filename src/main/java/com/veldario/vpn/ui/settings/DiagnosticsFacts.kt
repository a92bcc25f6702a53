package com.veldario.vpn.ui.settings

import androidx.compose.runtime.Immutable

/**
 * Pure triage facts.
 */
@Immutable
data class DiagnosticsFacts(
    val phoneOnline: Boolean,
    val operatorBlocking: Boolean,
    val routeWorkedHere: Boolean,
    val subscriptionEnded: Boolean,
    val hasSubscription: Boolean,
    val exitVerified: Boolean,
    val serverProblem: Boolean,
)
