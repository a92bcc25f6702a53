/*
 * Draws a star button that marks one location as a favourite, with its colour, selected state and
 * spoken label all following the single favorite flag.
 */
package com.veldario.vpn.ui.locations

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import com.veldario.vpn.platform.onSecondaryClick
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.VeldarioMotion
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxIconButton
import com.veldario.vpn.ui.design.HxIcons
import com.veldario.vpn.ui.design.HxShapes
import com.veldario.vpn.ui.design.HxSize
import com.veldario.vpn.ui.design.HxSpace
import com.veldario.vpn.ui.design.hxPressScale


/**
 * Holds no state of its own, so onToggle is handed straight to the button and the caller must flip
 * favorite itself for the star to change. The name only feeds the accessibility label, and testTag
 * is passed through for UI tests to find this star.
 */
@Composable
fun FavouriteStar(
    favorite: Boolean,
    name: String,
    onToggle: () -> Unit,
    testTag: String,
    modifier: Modifier = Modifier,
) {
    // Colours are read once here for the two tint choices below.
    val c = Hx.colors
    // The label names the action a tap will do, not the current state. For example, favorite true
    // and name "Oslo" picks removeFavourite and binds "Oslo" to its "name" key before text()
    // resolves it.
    HxIconButton(
        imageVector = HxIcons.star,
        contentDescription = (if (favorite) LocationsCopy.removeFavourite else LocationsCopy.addFavourite)
            .with("name" to name).text(),
        onClick = onToggle,
        modifier = modifier,
        tint = if (favorite) c.warn else c.textFaint,
        selected = favorite,
        testTag = testTag,
    )
}
