/*
 * Loads the bundled globe field and checks three things: its level lists match in size, the span
 * around the German city lies in 0.01..0.2, and the exit zoom stays between 0.92 and the phone
 * cap.
 */
package com.veldario.vpn.ui.globe

import kotlin.test.Test
import kotlin.test.assertTrue

class GlobeFieldTest {
    @Test
    fun bundledFieldLoadsAndFramesAnExit() {
        val field = GlobeField.load()
        assertTrue(field.total > 0 && field.levels.size == field.levelDegrees.size)
        val city = GlobeCities.of("de")!!
        assertTrue("DE" in field.countries)
        val span = field.span("DE", city.vec)
        assertTrue(span in 0.01..0.2, "span $span")
        val camera = GlobeCamera()
        assertTrue(camera.exitZoom("DE", city.vec, field) in 0.92f..GlobeMath.PHONE_ZOOM_CAP)
    }
}
