package com.veldario.vpn.ui.onboarding

import androidx.compose.runtime.Immutable
import com.veldario.vpn.brand.AppBrand

/**
 * Everything the import sheet shows, minus actions. Immutable: updates go
 * through copy, so every change is a new value.
 */
@Immutable
data class ImportSheetState(
    val link: String = "",
    val source: ImportSource = ImportSource.Typed,
    val linkValid: Boolean = false,
    // a link that is already valid starts on the Check step
    val step: ImportStep = if (linkValid) ImportStep.Check else ImportStep.Link,
    val submitLink: String? = null,
    val showLinkError: Boolean = false,
    val qrFailed: Boolean = false,
    val qrNotSubscription: Boolean = false,
    val preview: ImportPreviewState = ImportPreviewState.None,
    val duplicate: Boolean = false,
    val nicknameOpen: Boolean = false,
    val nickname: String = "",
    val phase: ImportPhase = ImportPhase.Editing,
    val failure: String? = null,
    // whether Add is enabled
    val canAdd: Boolean = true,
    val clipboardEmpty: Boolean = false,
    val firstRun: Boolean = false,
    val prefilled: Boolean = false,
    val botHandle: String? = AppBrand.current.botHandle,
)
