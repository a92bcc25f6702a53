/*
 * Turns a non-blank text into a square, opaque, black-on-white QR image. ZXing's writer builds a
 * module matrix at the requested pixel size, and each pixel is then copied into an AWT image;
 * create wraps that same image for Compose.
 */
package com.veldario.vpn.ui.components

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import java.awt.image.BufferedImage

object QrCodeBitmapFactory {

    fun createImage(payload: String, sizePx: Int): BufferedImage {
        require(payload.isNotBlank()) { "QR payload must not be blank" }

        // Level M lets the code be read with about 15% of codewords damaged, and a one-module
        // quiet zone leaves more pixels for the modules than ZXing's default margin of four.
        val hints = mapOf(
            EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
            EncodeHintType.MARGIN to 1,
        )

        val matrix: BitMatrix = QRCodeWriter().encode(
            payload,
            BarcodeFormat.QR_CODE,
            sizePx,
            sizePx,
            hints,
        )

        val image = BufferedImage(sizePx, sizePx, BufferedImage.TYPE_INT_ARGB)
        for (y in 0 until sizePx) {
            for (x in 0 until sizePx) {
                // Непрозрачные чёрные модули на непрозрачном белом фоне.
                val argb = if (matrix[x, y]) BLACK else WHITE
                image.setRGB(x, y, argb)
            }
        }
        return image
    }

    fun create(payload: String, sizePx: Int): ImageBitmap =
        createImage(payload, sizePx).toComposeImageBitmap()

    /**
     * 0xFF000000 is outside the Int range, so it is a Long literal narrowed with toInt; the bits
     * are kept, so alpha stays 0xFF.
     */
    private const val BLACK = 0xFF000000.toInt()
    private const val WHITE = 0xFFFFFFFF.toInt()
}
