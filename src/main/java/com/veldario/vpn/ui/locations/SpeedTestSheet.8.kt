package com.veldario.vpn.ui.locations

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import com.veldario.vpn.ui.connection.LatencyGrade
import com.veldario.vpn.ui.copy.AppLanguage
import com.veldario.vpn.ui.copy.HxFormat
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.VeldarioMotion
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxColors
import com.veldario.vpn.ui.design.HxSpace
import com.veldario.vpn.ui.design.HxStatusDot
import com.veldario.vpn.ui.design.HxTone
import com.veldario.vpn.ui.design.MotionPolicy

/**
 * The transition depends only on the motion policy; the scope argument is ignored.
 */
private fun statusSwapTransition(
    policy: MotionPolicy,
    @Suppress("UNUSED_PARAMETER") scope: AnimatedContentTransitionScope<*>,
): ContentTransform = VeldarioMotion.statusSwap(policy)

/**
 * Per-country status content of a speed-test row. Text shows the state;
 * colour only reinforces it.
 */
@Composable
private fun AnimatedContentScope.speedRowContent(
    colors: HxColors,
    country: SpeedTestCountry,
    lang: AppLanguage,
    rowState: SpeedRowState,
) {
    when (rowState) {
        SpeedRowState.Waiting -> {
            Text(
                text = LocationsCopy.rowWaiting.text(),
                style = Hx.type.caption,
                color = colors.textFaint,
            )
        }
        SpeedRowState.Testing -> Row(
            horizontalArrangement = Arrangement.spacedBy(HxSpace.xs),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Only the Testing state pulses its dot, marking work still in progress.
            HxStatusDot(HxTone.Working, pulse = true)
            // Each count is formatted for the current language before the slash is added, so
            // tested 3 of 8 routes shows as the testing label joined with "3/8".
            Text(
                text = HxFormat.join(
                    listOf(
                        LocationsCopy.rowTesting.text(),
                        "${HxFormat.number(country.testedRoutes, lang)}/" +
                            HxFormat.number(country.totalRoutes, lang),
                    ),
                    lang,
                ),
                style = Hx.type.caption,
                color = colors.accentText,
            )
        }
        SpeedRowState.Done -> ResultCell(country)
        SpeedRowState.Unreachable -> Row(
            horizontalArrangement = Arrangement.spacedBy(HxSpace.xs),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            HxStatusDot(HxTone.Alert) // alert marks a failed test
            // Takes its wording from the Unreachable latency grade rather than a row-specific
            // string.
            Text(
                text = LatencyGrade.Unreachable.word.text(),
                style = Hx.type.caption,
                color = colors.alert,
            )
        }
        // Shares the faint colour with Waiting, so only the wording tells these two states apart.
        SpeedRowState.NotReached -> Text(
            text = LocationsCopy.rowNotReached.text(),
            style = Hx.type.caption,
            color = colors.textFaint,
        )
    }
}
