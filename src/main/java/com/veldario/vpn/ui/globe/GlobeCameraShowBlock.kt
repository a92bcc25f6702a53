package com.veldario.vpn.ui.globe

import kotlinx.coroutines.delay

/** Показывает блок. */
internal suspend fun GlobeCamera.showBlock(instant: Boolean) {
    // Instant calls skip the 200 ms wait and go straight to go.
    if (!instant) delay(200) // короткая пауза перед показом блока
    go(block, 1f, 300, instant)
}
