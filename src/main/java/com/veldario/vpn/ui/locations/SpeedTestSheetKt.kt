package com.veldario.vpn.ui.locations

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import com.veldario.vpn.ui.copy.Copy
import com.veldario.vpn.ui.design.VeldarioMotion
import com.veldario.vpn.ui.design.HxColors
import com.veldario.vpn.ui.design.HxDivider
import com.veldario.vpn.ui.design.HxSize
import com.veldario.vpn.ui.design.HxSpace
import com.veldario.vpn.ui.design.MotionPolicy

@Composable
private fun SpeedTestStage(state: SpeedTestSheetState, stage: SpeedTestUi, policy: MotionPolicy) {
    // Keyed by stage class, so the swap animates only when the stage kind changes; a new value of
    // the same kind updates in place.
    AnimatedContent(
        targetState = stage,
        transitionSpec = { VeldarioMotion.statusSwap(policy) },
        contentKey = { it::class },
    ) { current ->
        Column(
            verticalArrangement = Arrangement.spacedBy(HxSpace.md),
            horizontalAlignment = Alignment.Start,
        ) {
            when (current) {
                is SpeedTestUi.Running -> RunningStage(current, state)
                is SpeedTestUi.Done -> DoneStage(current, state)
                SpeedTestUi.Idle -> IdleStage(state)
            }
        }
    }
}

/** Soft radial accent wash centred behind the idle stage. */
private fun Modifier.idleBackdrop(colors: HxColors): Modifier = drawBehind {
    drawCircle(
        brush = Brush.radialGradient(
            colors = listOf(colors.accent.copy(alpha = 0.22f), Color.Transparent),
            center = Offset(size.width / 2f, size.height / 2f),
        ),
    )
}

/** Announces changes of the running status politely. */
private fun Modifier.runningLiveRegion(): Modifier = semantics {
    liveRegion = LiveRegionMode.Polite
}

/**
 * Polite, so the result waits for current speech rather than interrupting it.
 */
private fun Modifier.doneLiveRegion(): Modifier = semantics {
    liveRegion = LiveRegionMode.Polite
}

/**
 * The country rows, keyed by country and separated by dividers inset past the flag.
 */
@Composable
private fun ColumnScope.countryListItems(
    countries: List<SpeedTestCountry>,
    fastestKey: String?,
    winner: Copy,
) {
    // Keying by country keeps each row's composition state with its country when the list
    // reorders.
    countries.forEachIndexed { index, country ->
        key(country.key) {
            // Dividers go only between rows, never above the first. The inset of spacing, flag
            // width and spacing starts each line past the flag.
            if (index > 0) {
                HxDivider(indent = HxSpace.md + HxSize.flag + HxSpace.md)
            }
            // Only the row whose key equals fastestKey is marked fastest.
            SpeedCountryRow(
                country = country,
                fastest = country.key == fastestKey,
                winner = winner,
            )
        }
    }
}
