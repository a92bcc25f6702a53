package com.veldario.vpn.core.data

import com.veldario.vpn.platform.Log
import java.io.File

/**
 * Falls back to software rendering after the GPU renderer has brought the app down: a crash or a
 * hang inside the renderer leaves a marker in the data folder, and the next start (before the
 * first window) switches Skiko to its SOFTWARE render API.
 */
object RenderFallback {
    private const val TAG = "VeldarioRender"
    private const val MARKER = "render_fallback"
    private const val SOFTWARE = "SOFTWARE"

    @Volatile private var marker: File? = null
    @Volatile private var renderApi: String? = null

    fun applyAtStart(dataDir: File) {
        val file = File(dataDir, MARKER)
        marker = file
        if (runCatching { file.isFile }.getOrDefault(false)) {
            System.setProperty("skiko.renderApi", SOFTWARE)
            Log.i(TAG, "software rendering after an earlier renderer failure")
        }
    }

    /** The render API the window runs on, as Skiko reports it. */
    fun noteRenderApi(name: String) {
        renderApi = name
    }

    fun onCrash(throwable: Throwable) {
        val frames = generateSequence(throwable) { it.cause }.take(8).flatMap { it.stackTrace.asSequence() }
        if (frames.any(::isRendererFrame)) fallBack()
    }

    fun onAnr(stack: Array<StackTraceElement>) {
        // Only the top frames say where the event thread is stuck.
        if (stack.take(12).any(::isRendererFrame)) fallBack()
    }

    private fun isRendererFrame(frame: StackTraceElement): Boolean =
        frame.className.startsWith("org.jetbrains.skiko") || frame.className.startsWith("org.jetbrains.skia")

    private fun fallBack() {
        // Already on software rendering there is nothing left to fall back to.
        if (renderApi == SOFTWARE) return
        val file = marker ?: return
        runCatching { file.writeText(renderApi.orEmpty()) }
    }
}
