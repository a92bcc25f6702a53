package com.veldario.vpn.desktop

import java.awt.GraphicsEnvironment
import java.awt.Rectangle
import java.awt.Window

/**
 * Decides how large and how small the desktop window may be so it still fits
 * on the user's screen.
 */
object WindowFit {
    /** Default minimum window size. */
    const val MIN_WIDTH = 980
    const val MIN_HEIGHT = 660

    data class Fit(
        val width: Int,
        val height: Int,
        val minWidth: Int,
        val minHeight: Int,
    )

    /**
     * Clamp a requested size to the given work area. The minimum is never
     * larger than the work area either, so the window can never be sized
     * off-screen. A null or empty work area keeps the requested size and the
     * default minimum.
     */
    fun fit(
        requestedWidth: Int,
        requestedHeight: Int,
        workArea: Rectangle?,
    ): Fit {
        /**
         * A zero-sized area would clamp the window to zero, so the requested size is kept.
         */
        if (workArea == null || workArea.width <= 0 || workArea.height <= 0) {
            return Fit(requestedWidth, requestedHeight, MIN_WIDTH, MIN_HEIGHT)
        }
        /**
         * The minimum shrinks to the work area first, so coerceIn never gets a minimum above its
         * maximum, which would throw. A 1280x600 area gives a 980x600 minimum, and a 1200x900
         * request becomes 1200x600.
         */
        val minW = minOf(MIN_WIDTH, workArea.width)
        val minH = minOf(MIN_HEIGHT, workArea.height)
        return Fit(
            width = requestedWidth.coerceIn(minW, workArea.width),
            height = requestedHeight.coerceIn(minH, workArea.height),
            minWidth = minW,
            minHeight = minH,
        )
    }

    /** The usable desktop area, or null when headless or when detection fails. */
    fun workArea(): Rectangle? = runCatching {
        if (GraphicsEnvironment.isHeadless()) {
            null
        } else {
            GraphicsEnvironment.getLocalGraphicsEnvironment().maximumWindowBounds
        }
    }.getOrNull()

    /**
     * Applies the fit's minimum size and centres [window] when it lies on no display at all, e.g.
     * after the monitor it was saved on went away.
     */
    fun clampIntoDisplayIfOff(window: Window, fit: Fit) {
        window.minimumSize = java.awt.Dimension(fit.minWidth, fit.minHeight)
        val screens = runCatching {
            GraphicsEnvironment.getLocalGraphicsEnvironment().screenDevices.map { it.defaultConfiguration.bounds }
        }.getOrDefault(emptyList())
        if (screens.isNotEmpty() && screens.none { it.intersects(window.bounds) }) {
            window.setLocationRelativeTo(null)
        }
    }
}
