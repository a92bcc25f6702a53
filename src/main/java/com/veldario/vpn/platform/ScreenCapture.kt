package com.veldario.vpn.platform

import java.awt.GraphicsEnvironment
import java.awt.Robot
import java.awt.image.BufferedImage

/**
 * Screen grab of every display. Capture is best-effort: any failure yields no image.
 */
object ScreenCapture {

    /**
     * When set, [allScreens] returns what this supplies instead of capturing with [Robot].
     */
    @Volatile
    var override: (() -> List<BufferedImage>)? = null

    /** One screenshot per display. Empty when no display is available. */
    fun allScreens(): List<BufferedImage> {
        // A throwing override yields an empty list and never falls back to Robot capture.
        override?.let { return it.runCatching { invoke() }.getOrElse { emptyList() } }
        // No display: nothing to capture.
        if (GraphicsEnvironment.isHeadless()) return emptyList()
        return runCatching {
            val env = GraphicsEnvironment.getLocalGraphicsEnvironment()
            // A display that fails to capture is dropped, so the list can be shorter than the
            // display count.
            env.screenDevices.mapNotNull { device ->
                runCatching {
                    val robot = Robot(device)
                    robot.createScreenCapture(device.defaultConfiguration.bounds)
                }.getOrNull()
            }
        }.getOrElse { emptyList() }
    }
}
