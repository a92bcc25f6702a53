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

@Composable
fun LocationRow(
    item: LocationItem,
    onSelect: () -> Unit,
    onOpen: () -> Unit,
    onToggleFavorite: () -> Unit,
    testTag: String,
    modifier: Modifier = Modifier,
    sharedFlag: Boolean = false,
    beat: TapBeat? = null,
) {
    val c = Hx.colors
    val haptic = LocalHapticFeedback.current
    // One interaction source feeds both the press scale and the clickable, so the row shrinks on
    // the same press that draws the ripple.
    val source = remember { MutableInteractionSource() }
    val name = item.name.text()
    // The row is washed in its tone only while its link is active, and fades to transparent
    // otherwise.
    val wash by animateColorAsState(
        if (item.link.active) c.toneSoft(item.tone) else Color.Transparent,
        Hx.motion.spec(VeldarioMotion.lightShift(), true),
        label = "rowWash",
    )
    // Modifier order matters: clip comes before background and the clickable, so the wash and
    // ripple stay inside the control shape, and padding comes last, so the padded area is also
    // clickable.
    Row(
        modifier
            .testTag(testTag)
            .fillMaxWidth()
            .defaultMinSize(minHeight = HxSize.rowTall)
            .hxPressScale(source, 0.985f)
            .clip(HxShapes.control)
            .background(wash, HxShapes.control)
            .combinedClickable(
                interactionSource = source,
                indication = ripple(color = c.accent),
                enabled = item.available,
                onClickLabel = LocationsCopy.connectTo.with("name" to item.name).text(),
                role = Role.Button,
                onLongClickLabel = if (item.hasDetail)
                    (if (item.favorite) LocationsCopy.removeFavourite
                    else LocationsCopy.addFavourite).with("name" to item.name).text()
                else null,
                onLongClick = if (item.hasDetail) ({
                    // Long press and secondary click toggle the favourite only when the row has
                    // detail, matching the visible star.
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    onToggleFavorite()
                }) else null,
                onClick = {
                    haptic.performHapticFeedback(HapticFeedbackType.Confirm)
                    onSelect()
                },
            )
            .onSecondaryClick(item.hasDetail) { onToggleFavorite() }
            .padding(start = HxSpace.md, top = HxSpace.xs, end = HxSpace.xxs, bottom = HxSpace.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Unavailable locations show their flag at 40% opacity, and the shared tone is passed only
        // while the link is active.
        LocationFlag(
            item.countryCode,
            RowFlag,
            modifier = if (item.available) Modifier else Modifier.graphicsLayer { alpha = 0.4f },
            shared = sharedFlag,
            beat = beat,
            sharedTone = item.tone.takeIf { item.link.active },
        )
        Spacer(Modifier.width(HxSpace.md))
        // Weight 1 gives the text column whatever width the flag and buttons leave, so a long name
        // ellipsizes instead of pushing the buttons off the row.
        Column(Modifier.weight(1f)) {
            Text(
                name,
                style = Hx.type.title,
                color = if (item.available) c.textStrong else c.textMuted,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            HealthLine(item)
        }
        if (item.hasDetail) {
            FavouriteStar(
                favorite = item.favorite,
                name = item.name.text(),
                onToggle = onToggleFavorite,
                testTag = LocationsTags.star(item.countryCode),
            )
            HxIconButton(
                HxIcons.chevron,
                LocationsCopy.openRoutes.with("name" to item.name).text(),
                onOpen,
                tint = c.textFaint,
                testTag = LocationsTags.open(item.countryCode),
            )
        } else {
            // Keeps the text column aligned with rows that show the star and chevron.
            Spacer(Modifier.width(HxSize.touch * 2))
        }
    }
}

/**
 * The description names the action the tap will take, so it flips with the favourite state, while
 * selected reports that state itself.
 */
@Composable
fun FavouriteStar(
    favorite: Boolean,
    name: String,
    onToggle: () -> Unit,
    testTag: String,
    modifier: Modifier = Modifier,
) {
    val c = Hx.colors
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
