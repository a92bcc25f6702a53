package com.veldario.vpn.ui.locations

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import com.veldario.vpn.ui.connection.LatencyGrade
import com.veldario.vpn.ui.copy.currentLanguage
import com.veldario.vpn.ui.copy.HxFormat
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxStatusDot
import com.veldario.vpn.ui.design.HxLevel
import com.veldario.vpn.ui.design.HxShapes
import com.veldario.vpn.ui.design.HxSize
import com.veldario.vpn.ui.design.HxSpace
import com.veldario.vpn.ui.design.hxPressScale
import com.veldario.vpn.ui.design.hxSurface

/// A recent-location tile: the flag and name, with a status dot and a one-word
/// reading (link state, latency or grade) underneath.
@Composable
private fun RecentTile(item: LocationItem, onClick: () -> Unit, modifier: Modifier, shared: Boolean, beat: TapBeat) {
    // One source drives both the press scale and the ripple, so they react to the same touches. It
    // is remembered so it survives recomposition.
    val interaction = remember { MutableInteractionSource() }
    // The haptic fires before onClick and only on a real click. Clicks are disabled while the item
    // is unavailable.
    val haptic = LocalHapticFeedback.current
    // Read once here so every word in the reading resolves in the same language.
    val lang = currentLanguage
    Column(
        modifier = modifier
            .testTag(LocationsTags.recent(item.countryCode))
            .hxPressScale(interaction, pressedScale = 0.96f)
            .hxSurface(
                elevation = if (item.link.active) HxLevel.High else HxLevel.Raised,
                shape = HxShapes.control,
                active = item.link.active,
            )
            .clip(HxShapes.control)
            .clickable(
                interactionSource = interaction,
                indication = ripple(color = Hx.colors.accent),
                role = Role.Button,
                enabled = item.available,
                onClick = {
                    haptic.performHapticFeedback(HapticFeedbackType.Confirm)
                    onClick()
                },
                onClickLabel = LocationsCopy.connectTo.with("name" to item.name).text(),
            )
            .padding(horizontal = HxSpace.sm, vertical = HxSpace.md),
        verticalArrangement = Arrangement.spacedBy(HxSpace.xs),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The active tone is passed only while the link is active. Otherwise null leaves the flag
        // untinted.
        LocationFlag(
            countryCode = item.countryCode,
            size = HxSize.flag + HxSpace.xs,
            shared = shared,
            beat = beat,
            activeTone = if (item.link.active) item.tone else null,
        )
        // A long name is cut to one ellipsized line.
        Text(
            text = item.name.text(),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = Hx.type.label,
            color = Hx.colors.textStrong,
            textAlign = TextAlign.Center,
        )
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(HxSpace.xs)) {
            HxStatusDot(tone = item.tone)
            // Latency is only shown for reachable locations.
            val ping = item.pingMillis?.takeIf { item.available }
            // The link word wins while the link is active, even when it is empty. Otherwise a ping
            // shows as latency, and a null from HxFormat.latency falls back to the grade word. An
            // unavailable location always reads as Unreachable, whatever its grade.
            val reading = when {
                item.link.active -> item.link.shortWord?.resolve(lang).orEmpty()
                ping != null -> HxFormat.latency(ping, lang)
                    ?: (if (item.available) item.grade.word else LatencyGrade.Unreachable.word).resolve(lang)
                else -> (if (item.available) item.grade.word else LatencyGrade.Unreachable.word).resolve(lang)
            }
            Text(
                text = reading,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = Hx.type.caption,
                color = Hx.colors.textMuted,
            )
        }
    }
}
