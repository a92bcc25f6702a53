package com.veldario.vpn.ui.onboarding

/**
 * Result of an import, so the sheet knows whether to show success or surface an
 * error message.
 */
sealed interface ImportOutcome {
    data object Added : ImportOutcome
    /** The service is already among the user's services. */
    data object Duplicate : ImportOutcome
    /**
     * Its message is shown beside the field once the sheet returns to Editing.
     */
    data class Failed(val message: String) : ImportOutcome
}
