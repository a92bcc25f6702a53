package com.veldario.vpn.ui.globe

/** Быстро погасить маршрут. */
internal suspend fun GlobeCamera.resetRouteQuick(instant: Boolean) = go(route, 0f, 200, instant)
