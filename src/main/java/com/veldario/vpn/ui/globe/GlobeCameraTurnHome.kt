package com.veldario.vpn.ui.globe

/** Возврат камеры в домашнюю точку. */
internal suspend fun GlobeCamera.turnHome(instant: Boolean) = turnTo(GlobeCities.HOME, 700, instant)
