package com.veldario.vpn.ui.bugreport

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.ImageBitmap

/** The optional screenshot the user attached, as the UI shows it. */
@Immutable
data class BugShot(
    /** Short source label. */
    val label: String,
    val sizeBytes: Int,
    val preview: ImageBitmap?,
    /** True when the source is the in-window capture. */
    val fromWindow: Boolean,
)
