package com.veldario.vpn.ui.account

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxShapes
import com.veldario.vpn.ui.design.HxSize
import com.veldario.vpn.ui.design.HxSpace
import com.veldario.vpn.ui.design.hxPressScale
import com.veldario.vpn.ui.design.rememberLoopPermit

// Card action button: a tinted icon and label whose icon spins while busy,
// with an optional content description.
@Composable
private fun RowScope.CardAction(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
    testTag: String,
    tint: Color = Hx.colors.accentText,
    busy: Boolean = false,
    description: String? = null,
) {
    // Tinted ripple on top of the press scale, clipped to the control shape.
    // Weighted so the actions in the row share its width.
    val interaction = remember { MutableInteractionSource() }
    // Padding comes after clickable, so the padded area and the minimum touch height both take
    // taps. Taps are ignored while busy.
    Column(
        modifier = Modifier
            .weight(1f)
            .testTag(testTag)
            .defaultMinSize(minHeight = HxSize.touch)
            .hxPressScale(interaction, pressed = 0.94f)
            .clip(HxShapes.control)
            .clickable(
                interactionSource = interaction,
                indication = ripple(color = tint),
                enabled = !busy,
                role = Role.Button,
                onClick = onClick,
            )
            // Optional plain-language description for accessibility services.
            .then(
                if (description != null) Modifier.semantics(mergeDescendants = false) {
                    contentDescription = description
                } else Modifier,
            )
            .padding(horizontal = HxSpace.xxs, vertical = HxSpace.sm),
        verticalArrangement = Arrangement.spacedBy(HxSpace.xs),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        val spinning = rememberLoopPermit(busy)
        // The infinite transition is only called while spinning is true. When it turns false, the
        // transition leaves composition and stops, and turn becomes null.
        val turn = if (spinning) {
            // One full turn every 900 ms at constant speed. Restarting jumps from 360 to 0
            // degrees, which is the same angle, so there is no visible jump.
            rememberInfiniteTransition(label = "cardActionBusy").animateFloat(
                initialValue = 0f,
                targetValue = 360f,
                animationSpec = infiniteRepeatable(tween(900, easing = LinearEasing), RepeatMode.Restart),
                label = "cardActionTurn",
            )
        } else null
        // The angle is read inside the graphicsLayer block, so each frame only updates the layer
        // and the icon does not recompose. When idle, it stays at 0 degrees. While busy, the icon
        // is dimmed to 60% alpha. The label text, not the icon, supplies the spoken name.
        Icon(
            imageVector = icon,
            contentDescription = null,
            tint = if (busy) tint.copy(alpha = 0.6f) else tint,
            modifier = Modifier.size(HxSize.iconMedium).graphicsLayer { rotationZ = turn?.value ?: 0f },
        )
        // Long labels wrap to at most two lines within the shared width.
        Text(text = label, style = Hx.type.caption, color = tint, textAlign = TextAlign.Center, maxLines = 2)
    }
}
