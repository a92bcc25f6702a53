package com.veldario.vpn.ui.copy

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.unit.LayoutDirection

/**
 * The app's UI languages: Persian (RTL) and English. A closed enum rather
 * than a free-form tag, so every screen handles both directions.
 */
enum class AppLanguage(
    /** Language tag. */
    val tag: String,
    val layoutDirection: LayoutDirection,
) {
    Fa(tag = "fa", layoutDirection = LayoutDirection.Rtl),
    En(tag = "en", layoutDirection = LayoutDirection.Ltr),
    ;

    /**
     * This is derived from layoutDirection, so the two can never disagree.
     */
    val isRtl: Boolean get() = layoutDirection == LayoutDirection.Rtl

    /**
     * For example, null, "" and "  " give Fa, while " EN-us" and "english" give En. lowercase()
     * ignores the device locale.
     */
    companion object {
        /**
         * Resolve a persisted tag defensively: anything not starting with
         * `en` (after trimming, case-insensitive) falls back to Persian.
         */
        fun fromTag(tag: String?): AppLanguage =
            if (tag?.trim()?.lowercase()?.startsWith("en") == true) En else Fa
    }
}

/** The active language, in the accessor form some callers use for [currentLanguage]. */
@Composable
@ReadOnlyComposable
fun getCurrentLanguage(): AppLanguage = currentLanguage
