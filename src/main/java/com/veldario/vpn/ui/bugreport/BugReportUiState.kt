package com.veldario.vpn.ui.bugreport

import androidx.compose.runtime.Immutable
import com.veldario.vpn.core.bugreport.BugCategory
import com.veldario.vpn.ui.copy.Copy
import com.veldario.vpn.ui.design.HxTone

/**
 * Everything the Report a problem screen is drawing — the form plus the send lifecycle.
 */
@Immutable
data class BugReportUiState(
    // --- the form --------------------------------------------------------------------------------
    val category: BugCategory? = BugCategory.CantConnect,
    val message: String = "",
    val messageScrubbed: Boolean = false,
    val messageTooLong: Boolean = false,
    val attachDiagnostics: Boolean = true,
    /** Word describing the current connection state. */
    val connectionWord: Copy =
        Copy("", ""),
    /** Tone for [connectionWord]. */
    val connectionTone: HxTone = HxTone.Idle,
    /** Context lines attached to the report. */
    val context: List<BugContextLine> = emptyList(),
    /** The optional screenshot; null = none. */
    val screenshot: BugShot? = null,
    /** Whether in-window capture is possible right now. */
    val windowCaptureAvailable: Boolean = false,

    // --- send lifecycle --------------------------------------------------------------------------
    val send: BugSendState = BugSendState.Idle,
    /** Whether the user is signed in. */
    val signedIn: Boolean = false,
    /** Network reachability for the Send path. */
    val online: Boolean = true,
    /** Whether the ticket ref was just copied. */
    val refCopied: Boolean = false,
) {
    /** Send is enabled when a category is picked and we're not mid-send / mid-queue. */
    val canSend: Boolean
        get() = category != null && send != BugSendState.Sending && send !is BugSendState.Queued
}
