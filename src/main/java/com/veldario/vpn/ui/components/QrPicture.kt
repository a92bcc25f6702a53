/*
 * Builds a shareable picture of a subscription link: a 720-pixel QR on a white canvas with 48
 * pixels of padding, and a caption band below it holding the trimmed name. render draws the
 * picture, and save writes it as a PNG, returning false on any failure.
 */
package com.veldario.vpn.ui.components

import java.awt.Color
import java.awt.Font
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/** QR-картинка с подписью под ним. */
object QrPicture {

    const val QR_PX = 720
    private const val PAD = 48
    private const val NAME_BAND = 96

    /** QR плюс подпись в нижней полосе. */
    fun render(name: String, link: String): BufferedImage {
        val qr = QrCodeBitmapFactory.createImage(link, QR_PX)
        // With the current constants the canvas is 816 wide and 912 tall.
        val width = QR_PX + PAD * 2
        val height = QR_PX + PAD * 2 + NAME_BAND
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        try {
            g.color = Color.WHITE
            g.fillRect(0, 0, width, height)
            g.drawImage(qr, PAD, PAD, null)

            g.setRenderingHint(
                RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON,
            )
            g.color = Color(0x1A, 0x1F, 0x2B)
            g.font = Font(Font.SANS_SERIF, Font.BOLD, 34)
            val shown = name.trim().take(48)
            val metrics = g.fontMetrics
            // The caption is centred but never starts left of the padding, so a name wider than
            // the canvas begins at x = 48.
            val x = ((width - metrics.stringWidth(shown)) / 2).coerceAtLeast(PAD)
            // The baseline sits below the QR's bottom edge at 768; with an ascent of 36 it lands
            // at 768 + 66 = 834.
            val baseline = QR_PX + PAD + (NAME_BAND + metrics.ascent) / 2
            g.drawString(shown, x, baseline)
        } finally {
            g.dispose()
        }
        return image
    }

    /** Пишет PNG; `false`, если запись не удалась. */
    fun save(name: String, link: String, file: File): Boolean =
        runCatching { ImageIO.write(render(name, link), "png", file) }.getOrDefault(false)
}
