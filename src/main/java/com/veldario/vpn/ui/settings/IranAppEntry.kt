package com.veldario.vpn.ui.settings

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.ImageBitmap

/**
 * A row in the app picker as the list composes it. [icon] is an already
 * rasterised icon, or null when none is available.
 */
@Immutable
data class IranAppEntry(
    val packageName: String,
    val label: String,
    val icon: ImageBitmap?,
    val recommended: Boolean,
)
