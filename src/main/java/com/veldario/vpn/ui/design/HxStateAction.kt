package com.veldario.vpn.ui.design

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * One interactive action offered by a state view.
 *
 * @property label Visible text of the action.
 * @property icon  Optional leading glyph.
 */
data class HxStateAction(
    val label: String,
    val onClick: () -> Unit,
    val testTag: String? = null,
    val icon: ImageVector? = null,
)
