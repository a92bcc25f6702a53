/*
 * Holds string constants used as test tags for finding the update sheet's elements in UI tests;
 * every value starts with update_ and no two are equal.
 */
package com.veldario.vpn.ui.onboarding

import androidx.compose.runtime.internal.StabilityInferred

/** Test-теги элементов листа обновления. */
@StabilityInferred(parameters = 1)
internal object UpdateSheetTags {
    /**
     * Each tag is matched as an exact string, so renaming a value breaks tests that look it up.
     */
    const val Action = "update_action"
    const val Later = "update_later"
    const val Website = "update_website"
    const val Connect = "update_connect"
    const val Progress = "update_progress"
    const val Notes = "update_notes"
    const val Release = "update_release"
    const val Earlier = "update_earlier"

    /** Теги строк версий, строки-предложения и диалога пропуска. */
    const val YourVersion = "update_your_version"
    const val LatestVersion = "update_latest_version"
    const val Sentence = "update_sentence"
    const val Skip = "update_skip"
    const val SkipDialog = "update_skip_dialog"
    const val SkipAccept = "update_skip_accept"
    const val SkipConfirm = "update_skip_confirm"
    const val SkipCancel = "update_skip_cancel"
}
