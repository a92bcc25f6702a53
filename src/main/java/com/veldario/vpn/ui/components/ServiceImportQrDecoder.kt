/*
 * Decodes a QR code from an image or an image file and sorts the result into three outcomes: a
 * service-import link, a code that is not a subscription, or no code. Files are size-checked and
 * loaded through ImageIO. Each image is turned into RGB pixels, binarized and decoded with
 * QR-only, try-harder hints. The text is then passed to serviceImportReferenceForSubmit, and a
 * non-null result from it becomes the link.
 */
package com.veldario.vpn.ui.components

import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.veldario.vpn.core.network.serviceImportReferenceForSubmit
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

object ServiceImportQrDecoder {
    /**
     * Files larger than 20 MiB are reported as NoCode without being loaded.
     */
    private const val MAX_IMAGE_BYTES = 20L * 1024 * 1024

    fun decode(image: BufferedImage): String? {
        return (read(image) as? QrRead.Link)?.link
    }

    fun read(image: BufferedImage): QrRead {
        val raw = rawText(image) ?: return QrRead.NoCode
        val link = serviceImportReferenceForSubmit(raw)
        return if (link != null) QrRead.Link(link) else QrRead.NotSubscription
    }

    /** Best result across several images; [QrRead.Link] wins, then not_subscription, then no_code. */
    fun readAny(images: List<BufferedImage>): QrRead {
        // An empty list yields NoCode. The first Link returns at once, so later images are never
        // decoded.
        var best: QrRead = QrRead.NoCode
        for (image in images) {
            when (val read = read(image)) {
                is QrRead.Link -> return read
                QrRead.NotSubscription -> best = QrRead.NotSubscription
                QrRead.NoCode -> Unit
            }
        }
        return best
    }

    private fun rawText(image: BufferedImage): String? {
        val width = image.width
        val height = image.height
        if (width <= 0 || height <= 0) return null
        // With scansize equal to width, this fills a row-major ARGB array of width*height entries.
        val pixels = image.getRGB(0, 0, width, height, null, 0, width)
        val source = RGBLuminanceSource(width, height, pixels)
        val bitmap = BinaryBitmap(HybridBinarizer(source))
        val hints = mapOf(
            DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE),
            DecodeHintType.TRY_HARDER to true,
        )
        // Any decode failure becomes null, and so does text that is blank after trimming, so read
        // reports NoCode for both.
        return runCatching { MultiFormatReader().decode(bitmap, hints).text }
            .getOrNull()
            .orEmpty()
            .trim()
            .takeIf { it.isNotBlank() }
    }

    fun decode(file: File): String? {
        return (read(file) as? QrRead.Link)?.link
    }

    fun read(file: File): QrRead {
        if (!file.isFile || file.length() > MAX_IMAGE_BYTES) return QrRead.NoCode
        // ImageIO returns null for formats it cannot read, and thrown exceptions are caught, so
        // both cases map to NoCode.
        val image = runCatching { ImageIO.read(file) }.getOrNull() ?: return QrRead.NoCode
        return read(image)
    }
}
