package com.veldario.vpn.ui.locations

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import com.veldario.vpn.ui.connection.LatencyGrade
import com.veldario.vpn.ui.copy.getCurrentLanguage
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxIcons
import com.veldario.vpn.ui.design.HxShapes
import com.veldario.vpn.ui.design.HxSize
import com.veldario.vpn.ui.design.HxSpace
import com.veldario.vpn.ui.design.HxLevel
import com.veldario.vpn.ui.design.hxPressScale
import com.veldario.vpn.ui.design.hxSurface

// Highlighted card row for the smart location choice.
@Composable
fun SmartChoiceCard(
    item: LocationItem,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    sharedFlag: Boolean = false,
    beat: TapBeat? = null,
) {
    val colors = Hx.colors
    val lang = getCurrentLanguage()
    val haptic = LocalHapticFeedback.current
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    // One source feeds both hxPressScale and clickable, so the scale-down and the ripple react to
    // the same press; remember keeps it across recompositions.
    val interaction = remember { MutableInteractionSource() }
    // Either a ping value or a graded latency counts as measured, so a grade without a millisecond
    // figure still shows the health line.
    val measured = item.pingMillis != null ||
        item.grade != LatencyGrade.Unmeasured

    // The whole card is the press target; the padding sits inside
    // the clickable area.
    val rowModifier = modifier
        .testTag("locations_smart")
        .fillMaxWidth()
        .hxPressScale(interaction, pressedScale = 0.985f)
        .hxSurface(
            level = HxLevel.High,
            shape = HxShapes.card,
            ruled = true,
        )
        .clip(HxShapes.card)
        .drawBehind {
            // The stripe is drawn after clip in the chain, so it is cut to the card shape and
            // follows its rounded corners.
            val band = HxSize.selectionBand.toPx()
            // Spine at the logical start edge: left in LTR,
            // right in RTL.
            val spineX = if (rtl) {
                // With a 300 px wide card and a 4 px band, the stripe covers x from 296 to 300.
                size.width - band
            } else {
                0f
            }
            drawRect(
                color = colors.accent,
                topLeft = Offset(spineX, 0f),
                size = Size(
                    width = band,
                    height = size.height
                )
            )
        }
        .clickable(
            interactionSource = interaction,
            indication = ripple(
                color = colors.accent
            ),
            onClickLabel = LocationsCopy
                .connectTo
                .with(
                    "name" to item.name
                )
                .text(),
            role = Role.Button,
            onClick = {
                haptic.performHapticFeedback(
                    HapticFeedbackType.Confirm
                )
                onClick()
            }
        )
        .padding(HxSpace.lg)

    Box(
        modifier = rowModifier
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(
                HxSpace.sm
            )
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(
                    HxSpace.xs
                ),
                verticalAlignment =
                    Alignment.CenterVertically
            ) {
                // Decorative only: the label text beside it carries the meaning for accessibility.
                Icon(
                    imageVector = HxIcons.wingMark,
                    contentDescription = null,
                    modifier =
                        Modifier.size(HxSize.iconMedium),
                    tint = colors.accentText
                )
                Text(
                    text =
                        LocationsCopy.smartChoice.text(),
                    color = colors.accentText,
                    style = Hx.type.label
                )
            }
            Row(
                verticalAlignment =
                    Alignment.CenterVertically
            ) {
                LocationFlag(
                    countryCode = item.countryCode,
                    size = HxSize.leadingTile,
                    sharedFlag = sharedFlag,
                    beat = beat,
                    sweepTone = if (item.link.active) {
                        item.tone
                    } else {
                        null
                    },
                )
                Spacer(
                    modifier = Modifier.width(HxSpace.md)
                )
                // Weight gives the text column all width left after the flag and orb, so a long
                // name ellipsizes instead of pushing the orb out.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(
                        HxSpace.xxs
                    )
                ) {
                    Text(
                        text = item.name.text(),
                        color = colors.textStrong,
                        style = Hx.type.titleLarge,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    // A connected item always gets the health line, even with no latency yet; the
                    // untested copy appears only when disconnected and unmeasured.
                    if (item.link.active ||
                        measured
                    ) {
                        HealthLine(item)
                    } else {
                        // Not connected and no latency measured yet.
                        Text(
                            text =
                                LocationsCopy.smartChoiceUntested.text(),
                            color = colors.textMuted,
                            style = Hx.type.bodySmall,
                            maxLines = 2
                        )
                    }
                }
                Spacer(
                    modifier = Modifier.width(HxSpace.sm)
                )
                ConnectOrb(item)
            }
            // The subtitle is dropped once connected, so the card gets shorter while the link is
            // active.
            if (!item.link.active) {
                Text(
                    text = LocationsCopy.smartChoiceSub
                        .resolve(lang),
                    color = colors.textFaint,
                    style = Hx.type.caption,
                    maxLines = 2
                )
            }
        }
    }
}
