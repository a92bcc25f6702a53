package com.veldario.vpn.ui.onboarding

import androidx.compose.foundation.relocation.BringIntoViewRequester

/**
 * Brings [reveal] into view when [unfolded] is true; does nothing otherwise.
 * [reveal] is the scroll target Welcome attaches via Modifier.bringIntoViewRequester.
 */
internal suspend fun revealOnUnfold(unfolded: Boolean, reveal: BringIntoViewRequester) {
    // Suspends until the scroll finishes; when folded, the scroll position stays put.
    if (unfolded) reveal.bringIntoView()
}
