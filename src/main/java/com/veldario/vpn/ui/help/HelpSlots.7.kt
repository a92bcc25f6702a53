package com.veldario.vpn.ui.help

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import com.veldario.vpn.core.data.readSupportAttachment
import com.veldario.vpn.core.network.VeldarioRedactor
import com.veldario.vpn.platform.Build
import com.veldario.vpn.platform.Context
import com.veldario.vpn.platform.NetworkInfo
import com.veldario.vpn.ui.screens.BugReportActions
import com.veldario.vpn.ui.shell.VeldarioAppViewModel
import com.veldario.vpn.ui.shell.connectionStatus
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The user's note plus optional machine context, kept only if the combined text passes validation. */
fun composeNote(
    note: String,
    context: String?,
): String {
    val base = note.trim()
    if (context == null) return base
    val composed = "$base\n\n-- $context"
    // Use the combined text only if validation leaves it unchanged; otherwise the note alone.
    return if (BugReportActions.validatedMessage(composed) == composed) composed else base
}

/** Semicolon-separated connection, device, app and network context for a bug report. */
fun VeldarioAppViewModel.machineContext(network: String?): String {
    val status = connectionStatus()
    // Absent or unsafe fields are dropped rather than left empty, giving e.g. "state=X; device=…;
    // app=3.0.2 (690)".
    return listOfNotNull(
        "state=${status.state.name}",
        status.countryCode?.let { "location=$it" },
        status.reason?.takeIf(::safeLine)?.let { "reason=$it" },
        "device=${deviceLine()}",
        "app=${appVersionLine()}",
        network?.takeIf(::safeLine)?.let { "network=$it" },
    ).joinToString("; ")
}

// A line is safe to include only if it is non-blank and redaction leaves it unchanged.
private fun safeLine(value: String): Boolean =
    value.isNotBlank() && VeldarioRedactor.redact(value) == value

private fun deviceLine(): String = "${Build.MODEL} · ${Build.VERSION.RELEASE}"

private fun appVersionLine(): String = "3.0.2 (690)"

/**
 * An "unknown" network type becomes null, so callers omit it.
 */
private fun operatorName(context: Context): String? =
    NetworkInfo.networkType()
        .takeUnless { it == "unknown" }

/**
 * Reads the screenshot file and attaches it to [draft] together with a scaled preview;
 * shows a snackbar when reading fails.
 */
internal suspend fun VeldarioAppViewModel.attachScreenshot(
    context: Context,
    draft: HelpDraft,
    file: File,
) {
    // On failure the draft keeps its previous screenshot and preview.
    attemptCatching { readSupportAttachment(file, "windows-support-screenshot") }
        .onSuccess { attachment ->
            draft.screenshot = attachment
            // The preview is decoded and scaled off the caller's thread.
            draft.screenshotPreview =
                withContext(Dispatchers.Default) { previewOf(attachment.bytes) }
        }.onFailure {
            snackbarHostState.showSnackbar(
                HelpCopy.screenshotFailed.resolve(language),
            )
        }
}

/** Scaled-down preview of [bytes], or null when they do not decode to an image. */
private fun previewOf(bytes: ByteArray): ImageBitmap? =
    runCatching {
        // ImageIO returns null for unrecognised formats, so there is no preview, but the
        // attachment is still kept.
        val source = ImageIO.read(ByteArrayInputStream(bytes)) ?: return null
        // Never upscales: a 1920×1080 image gets scale 0.2 and becomes 384×216, while a 200×100
        // image keeps scale 1.0.
        val scale = minOf(1.0, PREVIEW_EDGE.toDouble() / maxOf(source.width, source.height))
        // Very thin images would round an edge to 0, for example 3000×2 gives height 0.256, so
        // both edges are held at 1 or more, as BufferedImage requires.
        val width = (source.width * scale).toInt().coerceAtLeast(1)
        val height = (source.height * scale).toInt().coerceAtLeast(1)
        val scaled = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
        scaled.createGraphics().run {
            setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
            drawImage(source, 0, 0, width, height, null)
            // Releases the graphics context once drawing is done.
            dispose()
        }
        scaled.toComposeImageBitmap()
    }.getOrNull()

/** Longest edge of the inline preview. */
private const val PREVIEW_EDGE = 384
