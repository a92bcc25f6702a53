/*
 * Button sizes, each tied to a fixed height taken from the HxSize tokens.
 */
package com.veldario.vpn.ui.design

import androidx.compose.ui.unit.Dp

enum class HxButtonSize(val height: Dp) {
    Large(HxSize.buttonLarge),
    Medium(HxSize.buttonMedium),
    Small(HxSize.buttonSmall),
}
