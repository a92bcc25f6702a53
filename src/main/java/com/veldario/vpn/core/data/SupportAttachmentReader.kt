/*
 * Reads a support screenshot from disk on the IO dispatcher and caps it at 8 MB. It then cleans
 * the file name, settles the image type from the extension and the bytes, and packs everything
 * into a SupportAttachment.
 */
package com.veldario.vpn.core.data

import com.veldario.vpn.core.model.SupportAttachment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

suspend fun readSupportAttachment(file: File, label: String): SupportAttachment = withContext(Dispatchers.IO) {
    val fileName = safeSupportFileName(file.name)
    val bytes = file.inputStream().use { input ->
        readBoundedAttachmentBytes(
            input,
            maxBytes = MAX_SUPPORT_ATTACHMENT_BYTES,
            emptyMessage = "support screenshot is empty",
            tooLargeMessage = "support screenshot is larger than 8 MB",
        )
    }
    val mimeType = validatedImageMimeType(
        guessImageMimeType(fileName),
        fileName = fileName,
        bytes = bytes,
    )
    SupportAttachment(
        label = label,
        fileName = fileName,
        mimeType = mimeType,
        bytes = bytes,
    )
}

fun safeSupportFileName(value: String): String =
    safeAttachmentFileName(value, fallback = "veldario-support.jpg")

/**
 * Only the text after the last dot counts, in any case, so "shot.PNG" gives image/png. A name with
 * no dot, or an extension other than jpg, jpeg, png or webp, gives null.
 */
fun guessImageMimeType(fileName: String): String? = when (fileName.substringAfterLast('.', "").lowercase()) {
    "jpg", "jpeg" -> "image/jpeg"
    "png" -> "image/png"
    "webp" -> "image/webp"
    else -> null
}

private const val MAX_SUPPORT_ATTACHMENT_BYTES = 8 * 1024 * 1024
