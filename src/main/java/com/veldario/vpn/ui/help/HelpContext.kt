package com.veldario.vpn.ui.help

import androidx.compose.runtime.Immutable
import com.veldario.vpn.ui.copy.Copy
import com.veldario.vpn.ui.design.HxTone

/**
 * The auto-filled context a message carries.
 */
@Immutable
data class HelpContext(
    /** The in-app status word. */
    val connectionWord: Copy,
    val tone: HxTone,
    /** Null when not known. */
    val location: Copy? = null,
    val problem: Copy? = null,
    val device: String,
    val appVersion: String,
    val network: String? = null,
)
