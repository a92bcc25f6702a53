package com.veldario.vpn.ui.onboarding

import androidx.compose.runtime.MutableState

/**
 * Runs the import. Shows the ADDING panel first, then lands on ADDED or goes back
 * to the field carrying the failure message.
 */
internal suspend fun runImport(
    onImport: suspend (String, String) -> ImportOutcome,
    submitLink: String,
    submitName: String,
    phaseState: MutableState<ImportPhase>,
    failureState: MutableState<String?>,
) {
    phaseState.value = ImportPhase.Adding
    // Drops any earlier failure so an old message does not linger while adding or after success.
    failureState.value = null
    when (val outcome = onImport(submitLink, submitName)) {
        ImportOutcome.Added -> phaseState.value = ImportPhase.Added
        ImportOutcome.Duplicate -> phaseState.value = ImportPhase.Duplicate
        is ImportOutcome.Failed -> {
            // Returns to the field so the failure message shows there and the user can retry.
            phaseState.value = ImportPhase.Editing
            failureState.value = outcome.message
        }
    }
}
