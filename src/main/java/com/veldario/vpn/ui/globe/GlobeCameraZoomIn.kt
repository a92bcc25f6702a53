package com.veldario.vpn.ui.globe

/** Приближает камеру. */
internal suspend fun GlobeCamera.zoomIn(instant: Boolean) = go(zoom, 1f, 700, instant)
