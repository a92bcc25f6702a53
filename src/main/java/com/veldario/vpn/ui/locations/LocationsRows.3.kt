package com.veldario.vpn.ui.locations

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import com.veldario.vpn.ui.copy.Copy
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.VeldarioMotion
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxIcons
import com.veldario.vpn.ui.design.HxShapes
import com.veldario.vpn.ui.design.HxSize
import kotlinx.coroutines.launch

/** The tappable favourite star of a location row. A tap fires a haptic tick and calls
 *  [onToggle]; a change of [favorite] pops the star, and becoming a favourite also flicks it.
 *  The star's tint animates between gold and the faint text colour.
 *
 *  The tap target is a touch-sized pill tile around the icon-sized glyph, announced as a
 *  checkbox with a localised label.
 */
@Composable
fun FavouriteStar(
    favorite: Boolean,
    name: String,
    onToggle: () -> Unit,
    testTag: String,
    modifier: Modifier = Modifier,
) {
    val colors = Hx.colors
    val policy = Hx.motion
    val haptic = LocalHapticFeedback.current
    // One remembered flick state drives both the effect's animations and the icon's feather and
    // layer drawing below.
    val flick = remember { StarFlick() }
    // The last favourite state seen, seeded with the entry state so only a real change animates.
    var previous by remember { mutableStateOf(favorite) }
    val scope = rememberCoroutineScope()

    LaunchedEffect(favorite) {
        if (favorite != previous) {
            // Launched in the composition scope rather than the effect, so the flick runs
            // alongside the pop and keeps going when favorite flips again, while the pop is
            // cancelled with the effect.
            if (favorite) scope.launch { flick.flick(policy) }
            flick.popOnly(policy)
        }
        // Reached only after the pop finishes. If favorite changes mid-pop, previous keeps the old
        // value, so a quick toggle back matches it and does not animate again.
        previous = favorite
    }

    val tint by animateColorAsState(
        targetValue = if (favorite) colors.gold else colors.textFaint,
        animationSpec = policy.spec(VeldarioMotion.short()),
        label = "starTint",
    )
    val interaction = remember { MutableInteractionSource() }
    // The label names the action a tap would take (remove when already a favourite), not the
    // current state.
    val label = text((if (favorite) LocationsCopy.RemoveFavourite else LocationsCopy.AddFavourite)
        .with("name" to Copy.same(name)))
    val favouriteWord = text(LocationsCopy.Favourite)

    Box(
        modifier = modifier
            .testTag(testTag)
            .size(HxSize.touch)
            .clip(HxShapes.pill)
            // Unbounded gold ripple with a radius of half the touch target.
            .clickable(
                interactionSource = interaction,
                indication = ripple(bounded = false, radius = HxSize.touch / 2, color = colors.gold),
                role = Role.Checkbox,
                onClick = remember(haptic, favorite, onToggle) {
                    {
                        // favorite is a key of the remembered lambda, so the haptic always matches
                        // the state being left: ToggleOff when un-favouriting.
                        haptic.performHapticFeedback(
                            if (favorite) HapticFeedbackType.ToggleOff
                            else HapticFeedbackType.ToggleOn,
                        )
                        onToggle()
                    }
                },
            )
            .semantics { starLabelSemantics(label, favorite, favouriteWord, this) },
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = if (favorite) HxIcons.Star else HxIcons.StarOutline,
            // Decorative; the tile's semantics carries the label.
            contentDescription = null,
            modifier = Modifier
                .size(HxSize.icon)
                .starFeathers(flick, colors.gold)
                .graphicsLayer { starFlickLayer(flick, this) },
            tint = tint,
        )
    }
}
