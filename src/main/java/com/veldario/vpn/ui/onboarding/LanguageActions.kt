package com.veldario.vpn.ui.onboarding

import androidx.compose.runtime.Stable
import com.veldario.vpn.ui.copy.AppLanguage

/** Callbacks of the language picker. */
@Stable
class LanguageActions(
    val onChoose: (AppLanguage) -> Unit = {},
)
