package com.veldario.vpn.ui.help

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.ImageBitmap

/**
 * A screenshot picked from the device: its file name, size in bytes and an
 * optional in-memory [preview].
 */
@Immutable
data class HelpScreenshot(
    val fileName: String,
    val sizeBytes: Int,
    val preview: ImageBitmap?,
)
