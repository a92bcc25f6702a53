package com.veldario.vpn.ui.bugreport

import com.veldario.vpn.platform.WindowCapture

import java.awt.image.BufferedImage

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Captures the app window on the IO dispatcher; a failed capture yields null. */
internal suspend fun captureWindowInBackground(): BufferedImage? = withContext(Dispatchers.IO) { runCatching { WindowCapture.captureAppWindow() }.getOrNull() }
