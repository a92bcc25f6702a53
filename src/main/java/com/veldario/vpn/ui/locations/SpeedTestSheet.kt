package com.veldario.vpn.ui.locations

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.veldario.vpn.ui.copy.AppCopy
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxBannerAction
import com.veldario.vpn.ui.design.HxBanner
import com.veldario.vpn.ui.design.HxButton
import com.veldario.vpn.ui.design.HxButtonStyle
import com.veldario.vpn.ui.design.HxIcons
import com.veldario.vpn.ui.design.HxBottomSheet
import com.veldario.vpn.ui.design.HxTone
import com.veldario.vpn.ui.design.LocalHxSheetClose

@Composable
fun SpeedTestSheet(state: SpeedTestSheetState, actions: SpeedTestSheetActions) {
    HxBottomSheet(
        onDismiss = actions.onDismiss,
        title = text(LocationsCopy.speedTest),
        testTag = "sheet_speed_test",
    ) {
        SpeedTestContent(state, actions)
    }
}

@Composable
fun SpeedTestContent(state: SpeedTestSheetState, actions: SpeedTestSheetActions) {
    val colors = Hx.colors
    val close = LocalHxSheetClose.current
    // Read once into a local so the `when` below can smart-cast it, e.g. to read `ping` on Done.
    val progress = state.progress
    Text(
        text(LocationsCopy.speedTestSub),
        color = colors.textMuted,
        style = Hx.type.body,
    )

    // The blocked banner takes precedence; the metered warning shows only when testing is allowed.
    if (!state.allowed) {
        HxBanner(
            title = text(LocationsCopy.speedTestBlocked),
            body = text(LocationsCopy.speedTestBlockedSub),
            tone = HxTone.Caution,
            icon = HxIcons.Lock,
            action = HxBannerAction(
                text(LocationsCopy.disconnect),
                actions.onDisconnect,
                "speed_test_disconnect",
            ),
            testTag = "speed_test_blocked",
        )
    } else if (state.metered && progress !is SpeedTestUi.Done) {
        // Warn about metered data until a result is in.
        HxBanner(
            title = text(LocationsCopy.meteredTitle),
            body = text(LocationsCopy.meteredSub),
            tone = HxTone.Caution,
            icon = HxIcons.Download,
            testTag = "speed_test_metered",
        )
    }

    val policy = Hx.motion
    // Keyed by the stage's class, so only a change of stage (Idle, Running, Done) crossfades; new
    // progress values within the same stage update in place without restarting the animation.
    AnimatedContent(
        targetState = progress,
        transitionSpec = { policy.crossfade() },
        label = "speedTestStage",
        contentKey = { it::class.java },
    ) { stage ->
        SpeedTestStage(state, stage)
    }

    when (progress) {
        is SpeedTestUi.Running ->
            HxButton(
                text(AppCopy.cancel), actions.onCancel,
                modifier = Modifier.fillMaxWidth(), style = HxButtonStyle.Outline,
                testTag = "speed_test_cancel",
            )

        is SpeedTestUi.Done -> {
            val fastest = state.fastest
            val fastestId = fastest?.bestSubscriptionId
            // Hidden when the fastest location has no subscription id or testing is blocked.
            if (fastest != null && fastestId != null && state.allowed) {
                // A ping test names the lowest-latency location, a throughput test the fastest.
                val copy =
                    if (progress.ping) LocationsCopy.connectLowestPing else LocationsCopy.connectFastest
                // The lambda is remembered on close, actions and the id, so recomposition keeps
                // the same handler; connecting is passed to `close` rather than called directly.
                HxButton(
                    text(copy.with("name" to fastest.name)),
                    onClick = remember(close, actions, fastestId) {
                        { close { actions.onConnectFastest(fastestId) } }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    icon = HxIcons.Connect,
                    testTag = "speed_test_fastest",
                )
            }
            // Tonal whenever a fastest result exists, even if its connect button is hidden.
            TestChoices(
                state, actions,
                if (fastest != null) HxButtonStyle.Tonal else HxButtonStyle.Primary,
                notes = false,
            )
        }

        // Notes appear only before a test has run.
        SpeedTestUi.Idle -> TestChoices(state, actions, HxButtonStyle.Primary, notes = true)
    }
}
