package com.veldario.vpn.ui.globe

/** Погасить блок. */
internal suspend fun GlobeCamera.resetBlock(instant: Boolean) = go(block, 0f, 200, instant)
