package com.veldario.vpn.ui.globe

/** Сбрасывает заливку. */
internal suspend fun GlobeCamera.resetFill(instant: Boolean) = go(fill, 0f, 300, instant)
