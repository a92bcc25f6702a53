package com.veldario.vpn.ui.globe

/** Fade out Fill. */
internal suspend fun GlobeCamera.playFillHide(instant: Boolean) {
    // Same 0 target and 200 duration as the other hides; instant goes straight to go.
    go(fill, 0f, 200, instant)
}
