/*
 * Corner radii in dp, growing from chip at 12 to sheet at 28.
 */
package com.veldario.vpn.ui.design

import androidx.compose.ui.unit.dp

object HxRadius {
    val chip = 12.dp
    val control = 16.dp
    val card = 20.dp
    val sheet = 28.dp
}
