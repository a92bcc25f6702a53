package com.veldario.vpn.ui.locations

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import com.veldario.vpn.ui.copy.currentLanguage
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxFlag
import com.veldario.vpn.ui.design.HxSharedKeys
import com.veldario.vpn.ui.design.HxShapes
import com.veldario.vpn.ui.design.HxSize
import com.veldario.vpn.ui.design.HxSpace
import com.veldario.vpn.ui.design.HxStatusDot
import com.veldario.vpn.ui.design.HxTone
import com.veldario.vpn.ui.design.VeldarioMotion
import com.veldario.vpn.ui.design.hxSharedElement

/* Width of a row's flag slot: the flag plus a small gap. */
val RowFlag: Dp = HxSize.flag + HxSpace.sm

/**
 * Draws a country flag with optional tap beat and tone ring; a null beat or ring adds nothing to
 * the modifier chain.
 */
@Composable
fun LocationFlag(
    countryCode: String,
    size: Dp,
    modifier: Modifier = Modifier,
    shared: Boolean = false,
    beat: TapBeat? = null,
    ring: HxTone? = null,
) {
    val c = Hx.colors
    val ringInk = ring?.let { c.tone(it) }
    // The box is one xs step larger than the flag, so the ring border and tap beat sit around the
    // flag instead of clipping it.
    val flagModifier = modifier
        .size(size + HxSpace.xs)
        .then(beat?.let { Modifier.tapBeat(it, c.accent) } ?: Modifier)
        .then(ringInk?.let { Modifier.border(HxSpace.xxs, it, HxShapes.pill) } ?: Modifier)

    Box(modifier = flagModifier, contentAlignment = Alignment.Center) {
        // Blank country codes get no shared-element key, so flagless rows never take part in a
        // shared transition.
        val sharedModifier = if (shared && countryCode.isNotBlank()) {
            Modifier.hxSharedElement(HxSharedKeys.flag(countryCode))
        } else {
            Modifier
        }
        HxFlag(countryCode = countryCode, modifier = sharedModifier, size = size)
    }
}

@Composable
fun HealthLine(
    item: LocationItem,
    modifier: Modifier = Modifier,
    pulse: Boolean = true,
) {
    val lang = currentLanguage
    val c = Hx.colors
    val text = healthLine(
        grade = item.grade,
        pingMillis = item.pingMillis,
        link = item.link,
        available = item.available,
        lang = lang,
    )
    // Tone colour while the link is active, muted otherwise.
    val ink by animateColorAsState(
        targetValue = if (item.link.active) c.tone(item.tone) else c.textMuted,
        animationSpec = Hx.motion.spec(VeldarioMotion.short()),
        label = "healthInk",
    )

    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(HxSpace.sm),
    ) {
        // The dot pulses only while the link is Connecting, and callers can turn pulsing off
        // entirely with pulse = false.
        HxStatusDot(tone = item.tone, pulse = pulse && item.link == LocationLink.Connecting)
        Text(
            text = text,
            color = ink,
            style = Hx.type.bodySmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
