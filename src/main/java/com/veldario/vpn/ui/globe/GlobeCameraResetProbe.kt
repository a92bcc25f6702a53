package com.veldario.vpn.ui.globe

/** Прячет пробу. */
internal suspend fun GlobeCamera.resetProbe(instant: Boolean) = go(probe, 0f, 300, instant)
