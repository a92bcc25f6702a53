package com.veldario.vpn.ui.report

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import com.veldario.vpn.ui.connection.ConnectionCopyEntry
import com.veldario.vpn.ui.copy.AppLanguage
import com.veldario.vpn.ui.copy.HxFormat
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.VeldarioMotion
import com.veldario.vpn.ui.design.HxColors
import com.veldario.vpn.ui.design.HxDivider
import com.veldario.vpn.ui.design.HxSpace
import com.veldario.vpn.ui.design.HxStatusPill
import com.veldario.vpn.ui.design.MotionPolicy
import com.veldario.vpn.ui.model.ExitProof
import com.veldario.vpn.ui.model.LiveStats

/**
 * Content of the summary card: status pill with the connection timer, the
 * title and sentence, and the live numbers when they are available.
 */
@Composable
private fun ColumnScope.summaryCardContent(
    copy: ConnectionCopyEntry,
    colors: HxColors,
    live: LiveStats?,
    state: ConnectionReportUiState,
    now: State<Long>,
    lang: AppLanguage,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        HxStatusPill(text(copy.statusWord), state.status.tone, animated = true)
        Spacer(Modifier.weight(1f))
        // The timer appears only once a connection start time exists; before that the row holds
        // just the status pill.
        state.status.connectedAtMillis?.let { since ->
            // Elapsed time since connecting, never negative.
            val elapsed = (now.value - since).coerceAtLeast(0L)
            // Formatted once so the visible timer and its spoken description always carry the same
            // text.
            val shown = HxFormat.duration(elapsed, lang)
            // The tnum feature gives tabular digits, so the timer keeps its width as the seconds
            // change. Its semantics are cleared and rebuilt, so screen readers hear only the
            // labelled description.
            Text(
                HxFormat.ltr(shown),
                color = colors.textStrong,
                style = Hx.type.titleLarge.copy(fontFeatureSettings = "tnum"),
                modifier = Modifier
                    .testTag("report_timer")
                    .clearAndSetSemantics { summaryTimerSemantics(shown, lang, this) },
            )
        }
    }
    Text(
        text(copy.title),
        color = colors.textStrong,
        style = Hx.type.headline,
        modifier = Modifier.padding(top = HxSpace.md),
    )
    Text(text(copy.sentence), color = colors.textMuted, style = Hx.type.body)

    // The divider and live numbers are added together only when live stats are present, so no
    // divider is ever left dangling.
    live?.let {
        HxDivider(modifier = Modifier.padding(vertical = HxSpace.md))
        LiveNumbers(it)
    }
}

/**
 * Content of the exit section for the stage being shown, rendered by
 * AnimatedContent.
 */
@Composable
private fun AnimatedContentScope.exitStageContent(
    exit: ExitProof?,
    state: ConnectionReportUiState,
    now: State<Long>,
    actions: ConnectionReportActions,
    shown: ExitStage,
) {
    when {
        // A Verified stage without exit proof falls through to the pending card, so the verified
        // card never receives a null exit.
        shown == ExitStage.Verified && exit != null -> {
            VerifiedExitCard(exit, state, now, actions)
        }

        shown == ExitStage.Restoring -> RestoringExitCard()

        else -> PendingExitCard(state, actions)
    }
}

/**
 * Transition between exit stages, taken from the shared motion policy.
 */
private fun AnimatedContentTransitionScope<*>.exitSectionTransition(policy: MotionPolicy): ContentTransform =
    VeldarioMotion.statusSwap(policy)

@Composable
private fun ColumnScope.restoringExitCardContent(colors: HxColors) {
    Text(text(ReportCopy.exitRestoring), color = colors.textStrong, style = Hx.type.title)
    Text(
        text(ReportCopy.exitRestoringSentence),
        color = colors.textMuted,
        style = Hx.type.bodySmall,
    )
}

private fun summaryTimerSemantics(
    shown: String,
    lang: AppLanguage,
    receiver: SemanticsPropertyReceiver,
) {
    // A polite live region lets screen readers announce timer changes without interrupting current
    // speech.
    receiver.liveRegion = LiveRegionMode.Polite
    receiver.contentDescription = "${lang.reportConnectionTime()}: $shown"
}
