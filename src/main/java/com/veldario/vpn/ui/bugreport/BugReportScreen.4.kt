/*
 * Draws the two outcome cards of the bug report flow: one for a report that was sent and one for a
 * report that was queued. Both are private composables that take state already decided by the
 * caller and emit HxCard content, so they keep no state of their own. The sent card reads the
 * ticket id from BugSendState.Sent and the copied flag from the caller, and passes copy clicks
 * back through BugReportActions.onCopyRef. The queued card only picks its body text from a
 * rate-limit flag.
 */
package com.veldario.vpn.ui.bugreport

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import com.veldario.vpn.R
import com.veldario.vpn.ui.design.VeldarioMotion
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxCard
import com.veldario.vpn.ui.design.HxSp
import com.veldario.vpn.ui.design.HxSpace
import com.veldario.vpn.ui.design.HxStatePill
import com.veldario.vpn.ui.design.HxStatusTone
import com.veldario.vpn.ui.design.MotionPolicy
import com.veldario.vpn.ui.settings.EntranceClock

// -- the cards ----------------------------------------------------------------

@Composable
private fun SentCard(
    sent: BugSendState.Sent,
    refCopied: Boolean,
    actions: BugReportActions,
) {
    val colors = Hx.colors
    HxCard(Modifier.fillMaxWidth(), tag = "bug_sent") {
        HxStatePill(
            tone = HxStatusTone.Up,
            label = stringResource(R.string.bug_sent_title),
            dotColor = colors.up,
        )
        // Empty-body variant (no ticket): plain body text, no eyebrow.
        if (sent.ticketId == null) {
            // The spacer sits inside each branch, and the two checks on ticketId exclude each
            // other, so the pill is followed by exactly one stackSm gap whichever branch runs.
            HxSp(HxSpace.stackSm)
            Text(
                stringResource(R.string.bug_sent_empty),
                style = Hx.typography.body,
                color = colors.textSecondary,
                modifier = Modifier.testTag("bug_sent_empty"),
            )
        }
        // Reference: an eyebrow label over the ticket id in a monospace value.
        if (sent.ticketId != null) {
            HxSp(HxSpace.stackSm)
            Text(
                stringResource(R.string.bug_sent_reference).uppercase(),
                style = Hx.typography.eyebrow,
                color = colors.textMuted,
            )
            HxSp(HxSpace.hairline)
            // The monospace font gives each character the same width, so the reference is easier
            // to read back by eye.
            Text(
                sent.ticketId,
                style = Hx.typography.bodyStrong.copy(
                    fontFamily = FontFamily.Monospace,
                ),
                color = colors.textPrimary,
                modifier = Modifier.testTag("bug_ref"),
            )
            HxSp(HxSpace.stackSm)
            // "Copy reference" button; its label switches once the reference was copied.
            OutlinedButton(
                onClick = actions.onCopyRef,
                modifier = Modifier
                    .fillMaxWidth(0.55f)
                    .testTag("bug_copy_ref"),
            ) {
                // refCopied is owned by the caller, so the label shows the copied text until the
                // caller clears that flag.
                Text(
                    if (refCopied) stringResource(R.string.bug_copied)
                    else stringResource(R.string.bug_copy_ref),
                    color = colors.signal,
                )
            }
        }
    }
}

/**
 * The queued card keeps one layout and the Protected tone; rateLimited only chooses which of two
 * body strings is shown under the pill.
 */
@Composable
private fun QueuedCard(rateLimited: Boolean) {
    HxCard(Modifier.fillMaxWidth(), tag = "bug_queued") {
        val colors = Hx.colors
        HxStatePill(
            tone = HxStatusTone.Protected,
            label = stringResource(R.string.bug_queued_title),
            dotColor = colors.protectedGreen,
        )
        HxSp(HxSpace.stackSm)
        Text(
            stringResource(if (rateLimited) R.string.bug_queued_body_limited else R.string.bug_queued_body),
            style = Hx.typography.body,
            color = colors.textSecondary,
        )
    }
}
