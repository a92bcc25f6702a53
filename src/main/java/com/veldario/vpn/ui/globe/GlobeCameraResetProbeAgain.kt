/*
 * Passes probe, 0f, 300 and instant to go, exactly like resetProbe.
 */
package com.veldario.vpn.ui.globe

internal suspend fun GlobeCamera.resetProbeAgain(instant: Boolean) = go(probe, 0f, 300, instant)
