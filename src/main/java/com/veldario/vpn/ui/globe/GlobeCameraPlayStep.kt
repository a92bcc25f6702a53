/*
 * Plays one camera step by calling go with ret, 0.0f and 200, passing instant through.
 */
package com.veldario.vpn.ui.globe

internal suspend fun GlobeCamera.playStep(instant: Boolean) = go(ret, 0.0f, 200, instant)
