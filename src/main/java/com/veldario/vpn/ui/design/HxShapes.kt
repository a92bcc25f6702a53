/*
 * Builds the corner shapes from HxRadius, so changing a radius there reshapes every matching shape
 * here; sheetTop rounds only the top corners, and pill is fully circular.
 */
package com.veldario.vpn.ui.design

import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Shape

object HxShapes {
    val chip: Shape = RoundedCornerShape(HxRadius.chip)
    val control: Shape = RoundedCornerShape(HxRadius.control)
    val card: Shape = RoundedCornerShape(HxRadius.card)
    val sheet: Shape = RoundedCornerShape(HxRadius.sheet)
    val sheetTop: Shape = RoundedCornerShape(topStart = HxRadius.sheet, topEnd = HxRadius.sheet)
    val pill: Shape = CircleShape
}
