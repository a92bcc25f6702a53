package com.veldario.vpn.ui.about

import androidx.compose.runtime.Immutable
import com.veldario.vpn.ui.model.UpdateUi

/**
 * What About needs and nothing more. [update] is null when no update is offered.
 */
@Immutable
internal data class AboutUiState(
    val versionName: String,
    val versionCode: Int,
    val update: UpdateUi?,
    /** An update check is in progress. */
    val checking: Boolean = false,
    /** The last check found no update. */
    val checkedJustNow: Boolean = false,
    val showLicences: Boolean = false,
    /** Whether the hero plays its intro animation. */
    val playIntro: Boolean = true,
)
