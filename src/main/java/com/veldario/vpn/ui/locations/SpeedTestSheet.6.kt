package com.veldario.vpn.ui.locations

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import com.veldario.vpn.ui.copy.Copy
import com.veldario.vpn.ui.copy.currentLanguage
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.VeldarioMotion
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxFlag
import com.veldario.vpn.ui.design.HxIcon
import com.veldario.vpn.ui.design.HxIcons
import com.veldario.vpn.ui.design.HxLoadingDots
import com.veldario.vpn.ui.design.HxShapes
import com.veldario.vpn.ui.design.HxSize
import com.veldario.vpn.ui.design.HxSpace
import com.veldario.vpn.ui.design.HxTag
import com.veldario.vpn.ui.design.HxTone

/** Row for one speed-test country: its flag, name, winner tag and animated result. */
@Composable
private fun SpeedCountryRow(country: SpeedTestCountry, fastest: Boolean, winner: Copy) {
    val colors = Hx.colors
    val lang = currentLanguage
    // The motion policy is read here because the transitionSpec lambda below is not a composable
    // scope and can only use values captured from composition.
    val policy = Hx.motion
    // The wash fades between transparent and the verified tint whenever the winner changes,
    // instead of jumping to the new fastest row.
    val wash by animateColorAsState(
        targetValue = if (fastest) colors.verifiedSoft else Color.Transparent,
        animationSpec = Hx.motion.spec(VeldarioMotion.lightShift(), true),
        label = "fastestWash",
    )
    Row(
        Modifier
            .testTag(SpeedTestTags.row(country.countryCode))
            .fillMaxWidth()
            .defaultMinSize(minHeight = HxSize.row)
            .background(wash, HxShapes.control)
            .padding(horizontal = HxSpace.md, vertical = HxSpace.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        HxFlag(country.countryCode)
        Spacer(Modifier.width(HxSpace.md))
        Row(
            Modifier.weight(1f),
            horizontalArrangement = Arrangement.spacedBy(HxSpace.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The name takes the remaining weight and ellipsizes on one line, so a long name
            // truncates instead of pushing the winner tag out.
            Text(
                country.name.text(), Modifier.weight(1f),
                color = if (country.state == SpeedRowState.Waiting) colors.textMuted else colors.textStrong,
                style = Hx.type.title,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            if (fastest) {
                HxTag(winner.text(), icon = HxIcons.Bolt, tone = HxTone.Verified)
            }
        }
        Spacer(Modifier.width(HxSpace.sm))
        // Both results animate together with SizeTransform(clip = false), so the low-bouncy scale
        // overshoot past 1.0 is not clipped while the slot resizes between states.
        AnimatedContent(
            targetState = country.state,
            contentAlignment = Alignment.CenterEnd,
            modifier = Modifier,
            transitionSpec = {
                val spec = policy.spec(
                    spring<Float>(
                        dampingRatio = Spring.DampingRatioLowBouncy,
                        stiffness = Spring.StiffnessMediumLow,
                    ),
                    true,
                )
                val scale = policy.spec(spring<Float>(Spring.DampingRatioLowBouncy, Spring.StiffnessMedium), true)
                val enter = fadeIn(spec) + scaleIn(scale, 0.9f)
                val exit = fadeOut(spec) + scaleOut(scale, 0.9f)
                enter togetherWith exit using SizeTransform(clip = false)
            },
            label = "speedRowState",
        ) { state ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                when (state) {
                    // The clock glyph is drawn at inline size inside a box the size of an icon
                    // button.
                    SpeedRowState.Waiting -> HxIcon(
                        HxIcons.Clock, contentDescription = null,
                        modifier = Modifier.size(HxSize.iconButton),
                        tint = colors.textMicro, size = HxSize.iconInline,
                    )
                    SpeedRowState.Measuring -> HxLoadingDots()
                    SpeedRowState.Measured -> Text(
                        // Falls back to a dash when no throughput value is known.
                        (country.speedMbPerSecond?.let {
                            // The default-locale format keeps one decimal, so 12.345 shows as
                            // "12.3 MB/s", and the decimal separator follows the device locale.
                            Copy.Numeric("%.1f MB/s".format(it))
                        } ?: Copy.Plain("—")).text(lang),
                        color = colors.status,
                        style = Hx.type.mono,
                    )
                    SpeedRowState.Failed -> Text(
                        Copy.Key("speed_test.unreachable").text(lang),
                        color = colors.error,
                        style = Hx.type.micro,
                    )
                }
                // Latency is drawn inside the animated content, so it appears and leaves together
                // with the Measured result rather than outside the transition.
                if (state == SpeedRowState.Measured) {
                    val latency = country.latencyMillis
                    Spacer(Modifier.width(HxSpace.sm))
                    Text(
                        if (latency == null) "—" else Copy.Token(
                            "latency_in_ms", Copy.Numeric("$latency"),
                        ).text(lang),
                        color = colors.text, style = Hx.type.body,
                    )
                }
            }
        }
    }
}
