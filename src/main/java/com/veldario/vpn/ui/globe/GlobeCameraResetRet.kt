package com.veldario.vpn.ui.globe

/** Погасить RET. */
internal suspend fun GlobeCamera.resetRet(instant: Boolean) = go(ret, 0f, 200, instant)
