package com.veldario.vpn.ui.onboarding

import androidx.compose.runtime.Immutable

import com.veldario.vpn.ui.copy.AppLanguage

/** Screen input for the language picker — the immutable slice the stateless body reads. */
@Immutable
data class LanguageUiState(
    /** The pre-highlighted language, or null. */
        val selected: AppLanguage? = null,
)
