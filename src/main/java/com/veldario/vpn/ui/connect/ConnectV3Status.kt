/*
 * Renders the headline area of the connect screen from the UI state and the precomputed main copy.
 * A single column stacks an animated title and sentence, whose swaps follow the shared motion
 * policy. Below them are up to three hint lines that Reveal shows or hides: a caution reason line,
 * a route warmup note while the connection is busy, and an exit-checking note during verification.
 * The title and sentence are keyed on their copy values, so a transition starts only when that
 * copy changes, not on every recomposition.
 */
package com.veldario.vpn.ui.connect

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import com.veldario.vpn.ui.connection.ConnectionState
import com.veldario.vpn.ui.copy.Copy
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.VeldarioMotion
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxSpace
import com.veldario.vpn.ui.design.HxTone
import com.veldario.vpn.ui.design.MotionPolicy

// ---------------------------------------------------------------------------
// HEADLINE + STATUS BLOCK
// ---------------------------------------------------------------------------

/**
 * The connection headline block: the animated title and sentence from the
 * [ConnectMain] copy, the reason line, the route warmup hint while busy, and
 * the verifying hint.
 */
@Composable
fun MainStatusBlock(state: ConnectUiState, main: ConnectMain, policy: MotionPolicy) {
    val colors = Hx.colors

    // A polite live region on the whole column lets accessibility services announce changes to any
    // child line without cutting off speech already in progress.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .semantics { liveRegion = LiveRegionMode.Polite },
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(HxSpace.xs),
    ) {
        // While a swap runs, AnimatedContent composes both the outgoing and incoming titles, so
        // the test tag can match two nodes until the transition ends.
        AnimatedContent(
            targetState = main.title,
            transitionSpec = { VeldarioMotion.statusSwap(policy) },
            label = "connectTitle",
        ) { title ->
            Text(
                text = title.text(),
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("connect_status_title")
                    .semantics { heading() },
                style = Hx.type.headline,
                color = colors.textStrong,
                textAlign = TextAlign.Center,
            )
        }
        // The sentence animates separately from the title, so a state where only one of them
        // changes swaps just that line.
        AnimatedContent(
            targetState = main.sentence,
            transitionSpec = { VeldarioMotion.statusSwap(policy) },
            label = "connectSentence",
        ) { sentence ->
            Text(
                text = sentence.text(),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = HxSpace.lg)
                    .testTag("connect_status_sentence"),
                style = Hx.type.body,
                color = colors.textMuted,
                textAlign = TextAlign.Center,
            )
        }

        // The reason line only shows while the main copy carries no failure;
        // the rebuilt copy stands in whenever there is no reason to render.
        val reason = state.reasonLine.takeIf { main.failure == null }
        Reveal(visible = reason != null, policy = policy) {
            HintLine(
                copy = reason ?: ConnectCopy.reasonRebuilt,
                tone = HxTone.Caution,
                tag = "connect_reason_line",
            )
        }
        // Both conditions must hold: if the warmup flag is set while the status is not busy, the
        // hint stays hidden.
        Reveal(
            visible = state.showRouteWarmupHint && state.status.state.isBusy,
            policy = policy,
        ) {
            HintLine(
                copy = ConnectCopy.warmupHint,
                tone = HxTone.Info,
                tag = ConnectTags.WarmupHint,
            )
        }
        // These arguments are positional, unlike the other Reveal calls, so reordering Reveal's
        // parameters would silently change what they mean here.
        Reveal(
            state.status.state == ConnectionState.Verifying,
            policy,
            120,
        ) {
            // A null tag leaves this hint without a test tag, so tests cannot find it by tag the
            // way they can find the other two hints.
            HintLine(
                copy = ConnectCopy.checkingExit,
                tone = HxTone.Info,
                tag = null,
            )
        }
    }
}
