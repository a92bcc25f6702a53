/*
 * Groups a Compose stroke with inset and radius floats, all fixed at construction.
 */
package com.veldario.vpn.ui.wing

import androidx.compose.ui.graphics.drawscope.Stroke

internal class FocusRing(val stroke: Stroke, val inset: Float, val radius: Float)
