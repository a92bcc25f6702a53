/*
 * Reads an attachment stream into memory under a byte cap, checks that an image's declared type,
 * file extension and leading bytes agree, and turns a supplied name into a short file name. The
 * bytes from readBoundedAttachmentBytes are what validatedImageMimeType inspects. The declared
 * MIME type is normalized first and the type sniffed from the content must equal it.
 * safeAttachmentFileName keeps the last path segment, replaces every character other than letters,
 * digits, dot, underscore and dash, and caps the result at 96 characters while trying to keep a
 * short extension.
 */
package com.veldario.vpn.core.data

import com.veldario.vpn.core.security.MobileAuthTokenShape
import java.io.ByteArrayOutputStream
import java.io.InputStream

private const val BUFFER_SIZE = 8 * 1024
private const val MAX_ATTACHMENT_FILE_NAME_LENGTH = 96
private const val MAX_PRESERVED_EXTENSION_LENGTH = 16

private val JPEG_MAGIC = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte())
private val PNG_MAGIC = byteArrayOf(
    0x89.toByte(), 0x50.toByte(), 0x4E.toByte(), 0x47.toByte(),
    0x0D.toByte(), 0x0A.toByte(), 0x1A.toByte(), 0x0A.toByte(),
)
private val RIFF_MAGIC = byteArrayOf(0x52, 0x49, 0x46, 0x46)
private val WEBP_MAGIC = byteArrayOf(0x57, 0x45, 0x42, 0x50)
private const val WEBP_HEADER_SIZE = 12

private val SAFE_EXTENSION = Regex("[A-Za-z0-9]+")

fun readBoundedAttachmentBytes(
    stream: InputStream,
    maxBytes: Int,
    emptyMessage: String,
    tooLargeMessage: String,
): ByteArray {
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(BUFFER_SIZE)
    var total = 0
    while (true) {
        val read = stream.read(buffer)
        if (read == -1) break
        total += read
        // The cap is checked before the chunk is written. With maxBytes 10, an 11-byte stream
        // fails as soon as the total reaches 11, while a stream of exactly 10 bytes passes.
        if (total > maxBytes) throw IllegalArgumentException(tooLargeMessage)
        output.write(buffer, 0, read)
    }
    val bytes = output.toByteArray()
    if (bytes.isEmpty()) throw IllegalArgumentException(emptyMessage)
    return bytes
}

fun normalizedImageMimeType(rawMimeType: String?, fileName: String): String {
    // Parameters after ';' are dropped and case is folded, so "Image/PNG; charset=x" becomes
    // "image/png"; a null type becomes the empty string.
    val declared = rawMimeType
        ?.substringBefore(';')
        ?.trim()
        ?.lowercase()
        .orEmpty()
    if (declared in ALLOWED_IMAGE_MIME_TYPES) return declared
    // The extension is consulted only when the declared type is blank or application/octet-stream;
    // any other unsupported type is rejected outright.
    if (declared.isNotBlank() && declared != "application/octet-stream") {
        throw IllegalStateException("attachment image type is not supported")
    }
    return mimeTypeFromExtension(fileName)
        ?: throw IllegalStateException("attachment image type is not supported")
}

fun validatedImageMimeType(rawMimeType: String?, fileName: String, bytes: ByteArray): String {
    val declaredType = normalizedImageMimeType(rawMimeType, fileName)
    val detectedType = detectedImageMimeType(bytes)
        ?: throw IllegalStateException("attachment image content is not supported")
    // Example: a declared "image/png" whose bytes begin with the JPEG signature throws here, even
    // though both types are allowed.
    if (detectedType != declaredType) {
        throw IllegalStateException("attachment image content does not match declared type")
    }
    return detectedType
}

fun safeAttachmentFileName(value: String, fallback: String): String {
    // Such a name is discarded entirely and only its short alphanumeric extension, if any, is
    // carried onto fallback.
    if (MobileAuthTokenShape.containsConfigMaterial(value)) return fallbackWithSafeExtension(value, fallback)
    val leaf = value.substringAfterLast('/').substringAfterLast('\\')
    // Example: "C:\dir\my photo!.png" keeps "my photo!.png" and becomes "my_photo_.png"; a name
    // reduced to nothing but underscores turns into fallback.
    val cleaned = leaf.replace(Regex("[^A-Za-z0-9._-]"), "_").trim('_').ifBlank { fallback }
    if (cleaned.length <= MAX_ATTACHMENT_FILE_NAME_LENGTH) return cleaned
    val extension = cleaned.substringAfterLast('.', "")
        .takeIf { it.isNotBlank() && it.length <= MAX_PRESERVED_EXTENSION_LENGTH }
        ?.let { ".$it" }
        .orEmpty()
    if (extension.isNotBlank() && extension.length < MAX_ATTACHMENT_FILE_NAME_LENGTH) {
        // Example: a 120-character name ending in ".jpeg" keeps 91 base characters plus ".jpeg",
        // giving 96. Trailing dots, underscores and dashes left by the cut are removed.
        val base = cleaned.removeSuffix(extension)
            .take(MAX_ATTACHMENT_FILE_NAME_LENGTH - extension.length)
            .trimEnd('.', '_', '-')
            .ifBlank { fallback.substringBeforeLast('.', fallback) }
        // The final take still bounds the result when the base came from fallback, which is never
        // shortened above.
        return (base + extension).take(MAX_ATTACHMENT_FILE_NAME_LENGTH)
    }
    return cleaned.take(MAX_ATTACHMENT_FILE_NAME_LENGTH)
}

private fun fallbackWithSafeExtension(value: String, fallback: String): String {
    // Example: value "x.PNG" with fallback "attachment.bin" gives "attachment.png"; a value
    // without a dot yields fallback unchanged.
    val extension = value.substringAfterLast('.', "")
        .takeIf { it.matches(SAFE_EXTENSION) && it.length <= MAX_PRESERVED_EXTENSION_LENGTH }
    return extension?.let {
        (fallback.substringBeforeLast('.', fallback) + ".${it.lowercase()}")
            .take(MAX_ATTACHMENT_FILE_NAME_LENGTH)
    } ?: fallback
}

private fun detectedImageMimeType(bytes: ByteArray): String? = when {
    bytes.startsWith(JPEG_MAGIC) -> "image/jpeg"
    bytes.startsWith(PNG_MAGIC) -> "image/png"
    bytes.isWebp() -> "image/webp"
    else -> null
}

private fun ByteArray.startsWith(prefix: ByteArray): Boolean =
    size >= prefix.size && prefix.indices.all { index -> this[index] == prefix[index] }

/**
 * Needs at least 12 bytes: the first four must equal RIFF_MAGIC, four Int-sized bytes are skipped,
 * and bytes 8 to 11 must equal WEBP_MAGIC.
 */
private fun ByteArray.isWebp(): Boolean =
    size >= WEBP_HEADER_SIZE &&
        slice(0 until RIFF_MAGIC.size).toByteArray().contentEquals(RIFF_MAGIC) &&
        slice(RIFF_MAGIC.size + Int.SIZE_BYTES until WEBP_HEADER_SIZE).toByteArray().contentEquals(WEBP_MAGIC)

private val ALLOWED_IMAGE_MIME_TYPES = setOf("image/jpeg", "image/png", "image/webp")

private fun mimeTypeFromExtension(fileName: String): String? = when (fileName.substringAfterLast('.', "").lowercase()) {
    "jpg", "jpeg" -> "image/jpeg"
    "png" -> "image/png"
    "webp" -> "image/webp"
    else -> null
}
