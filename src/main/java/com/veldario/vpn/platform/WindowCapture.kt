/*
 * Takes a screenshot of the application window and compresses it into a JPEG that fits a byte
 * limit. A counter of secure surfaces blocks every capture while it is above zero, so secureShown
 * and secureGone are meant to be called in pairs. When override is set, its result replaces the
 * real capture. Otherwise Robot grabs FilePicker.owner's on-screen bounds, and toJpeg lowers the
 * quality and then the size until the output fits.
 */
package com.veldario.vpn.platform

import androidx.compose.runtime.internal.StabilityInferred
import java.awt.Color
import java.awt.GraphicsEnvironment
import java.awt.Rectangle
import java.awt.RenderingHints
import java.awt.Robot
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.concurrent.atomic.AtomicInteger
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam
import kotlin.math.max
import kotlin.math.min

@StabilityInferred(parameters = 1)
internal object WindowCapture {
    /**
     * Even when set, it is not consulted while blocked is true.
     */
    @Volatile
    var override: (() -> java.awt.image.BufferedImage?)? = null

    private val secureSurfaces = AtomicInteger()

    fun secureShown() { secureSurfaces.incrementAndGet() }
    /**
     * Clamped at zero, so an unmatched secureGone cannot leave the count negative and cancel out a
     * later secureShown.
     */
    fun secureGone() { secureSurfaces.updateAndGet { (it - 1).coerceAtLeast(0) } }

    val blocked: Boolean get() = secureSurfaces.get() > 0

    /**
     * True only when captureAppWindow would take the Robot path rather than the override or an
     * early null.
     */
    val capturesRealWindow: Boolean
        get() = !blocked && override == null && !GraphicsEnvironment.isHeadless() && FilePicker.owner != null

    fun captureAppWindow(): BufferedImage? {
        if (blocked) return null
        override?.let { return it() }
        if (GraphicsEnvironment.isHeadless()) return null
        val window = FilePicker.owner ?: return null
        return runCatching {
            // This return exits captureAppWindow itself, so a hidden or minimised window yields
            // null instead of whatever pixels cover its area.
            if (!window.isShowing || window.state == java.awt.Frame.ICONIFIED) return null
            val at = window.locationOnScreen
            val bounds = Rectangle(at.x, at.y, window.width, window.height)
            if (bounds.width < 2 || bounds.height < 2) return null
            Robot(window.graphicsConfiguration.device).createScreenCapture(bounds)
        }.getOrNull()
    }

    fun toJpeg(image: BufferedImage, maxBytes: Int, maxSide: Int = 1_920): ByteArray? {
        var side = maxSide
        // Tries up to four sizes, each at four qualities from 0.85 down to 0.40, and returns the
        // first result within maxBytes; from 1920 the sides are 1920, 1344, 940 and 658.
        repeat(4) {
            val scaled = fit(image, side)
            for (q in floatArrayOf(0.85f, 0.70f, 0.55f, 0.40f)) {
                // An encoder failure ends the whole search with null instead of trying a smaller
                // size.
                val bytes = encode(scaled, q) ?: return null
                if (bytes.size <= maxBytes) return bytes
            }
            side = (side * 0.7).toInt()
        }
        return null
    }

    private fun fit(image: BufferedImage, maxSide: Int): BufferedImage {
        // Only ever shrinks: 3840×2160 with maxSide 1920 gets scale 0.5 and becomes 1920×1080,
        // while a smaller image keeps its size.
        val scale = min(1.0, maxSide.toDouble() / max(image.width, image.height))
        val w = (image.width * scale).toInt().coerceAtLeast(1)
        val h = (image.height * scale).toInt().coerceAtLeast(1)
        val out = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        val g = out.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
        // The RGB output has no alpha channel, so transparent source pixels come out black.
        g.color = Color.BLACK
        g.fillRect(0, 0, w, h)
        g.drawImage(image, 0, 0, w, h, null)
        g.dispose()
        return out
    }

    private fun encode(image: BufferedImage, quality: Float): ByteArray? = runCatching {
        // next() throws when no JPEG writer is registered, and runCatching turns that, like any
        // write error, into null.
        val writer = ImageIO.getImageWritersByFormatName("jpeg").next()
        val out = ByteArrayOutputStream()
        ImageIO.createImageOutputStream(out).use { stream ->
            writer.output = stream
            val param = writer.defaultWriteParam.apply {
                compressionMode = ImageWriteParam.MODE_EXPLICIT
                compressionQuality = quality
            }
            writer.write(null, IIOImage(image, null, null), param)
            writer.dispose()
        }
        out.toByteArray()
    }.getOrNull()

}
