package com.veldario.vpn.ui.globe

/** Погасить маршрут. */
internal suspend fun GlobeCamera.resetRoute(instant: Boolean) = go(route, 0f, 300, instant)
