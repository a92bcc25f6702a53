/*
 * Compose helpers for desktop input: a secondary-mouse-click modifier, and a composition local
 * that can carry the search field's FocusRequester. A provider supplies LocalSearchFocus, the
 * search field reads it and passes it to searchFocus. Both modifiers return the receiver unchanged
 * when they are disabled or given nothing to attach.
 */
@file:JvmName("DesktopInputKt")

package com.veldario.vpn.platform

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.onClick
import androidx.compose.foundation.PointerMatcher
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.pointer.PointerButton

/**
 * The opt-in is required for onClick with a PointerMatcher. When enabled is false, no click
 * handler is installed at all.
 */
@OptIn(ExperimentalFoundationApi::class)
fun Modifier.onSecondaryClick(enabled: Boolean = true, action: () -> Unit): Modifier =
    if (enabled) onClick(matcher = PointerMatcher.mouse(PointerButton.Secondary), onClick = action)
    else this

/** Optional [FocusRequester] for the search field. */
val LocalSearchFocus: ProvidableCompositionLocal<FocusRequester?> = staticCompositionLocalOf<FocusRequester?> { null }

/**
 * A null requester, which is the default of LocalSearchFocus, leaves the modifier as it was.
 */
fun Modifier.searchFocus(requester: FocusRequester?): Modifier =
    requester?.let { focusRequester(it) } ?: this
