/*
 * Loads a receipt image into a ReceiptAttachment on the IO dispatcher. It sanitizes the file name,
 * reads the bytes under an 8 MB cap, and then derives an image MIME type from the name and
 * validates it against the bytes.
 */
package com.veldario.vpn.core.data

import com.veldario.vpn.core.model.ReceiptAttachment

import java.io.File
import java.io.FileInputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val MAX_RECEIPT_BYTES = 8 * 1024 * 1024 // 8 MB

suspend fun readReceiptAttachment(file: File, label: String): ReceiptAttachment = withContext(Dispatchers.IO) {
    val safeName = safeReceiptFileName(file.name)
    val bytes = FileInputStream(file).use { input ->
        readBoundedAttachmentBytes(
            input,
            MAX_RECEIPT_BYTES,
            "receipt file is empty",
            "receipt file is larger than 8 MB",
        )
    }
    // The guess uses the sanitized name, so the type agrees with the name stored in the
    // attachment.
    val mimeType = validatedImageMimeType(guessImageMimeType(safeName), safeName, bytes)
    ReceiptAttachment(
        label,
        safeName,
        mimeType,
        bytes,
    )
}

fun safeReceiptFileName(value: String): String = safeAttachmentFileName(value, "veldario-receipt.jpg")
