/*
 * Renders the card for a confirmed public VPN exit: a tight column of label/value rows for
 * latency, jitter, session duration and method, then a relative "verified" line in the verified
 * colour. Labels are string resources from ReportDetailsCopy, and the relative time comes from
 * exit.verifiedAt measured against the caller's clock state.
 */
package com.veldario.vpn.ui.report

import androidx.annotation.StringRes
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.veldario.vpn.ui.copy.currentLanguage
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.EaseSettleLight
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxCard
import com.veldario.vpn.ui.design.HxFlag
import com.veldario.vpn.ui.design.HxSectionHeader
import com.veldario.vpn.ui.design.HxTone
import com.veldario.vpn.ui.design.HxToneCard
import com.veldario.vpn.ui.design.VpnDurationSlow
import com.veldario.vpn.ui.design.transitionOrSnap
import com.veldario.vpn.ui.model.ExitProof
import com.veldario.vpn.ui.model.LocationSummary

/** Подтверждённый публичный выход. */
@Composable
private fun VerifiedExitCard(exit: ExitProof, now: State<Long>) {
    val lang = currentLanguage
    val colors = Hx.colors
    HxToneCard(HxTone.Verified, Modifier.fillMaxWidth(), testTag = "details_exit") {
        Column(verticalArrangement = Arrangement.spacedBy(Hx.space.xxs)) {
            // Local row helper: the label takes weight(1f), so it fills the spare width and pushes
            // the value to the right edge; the value is capped at one line.
            @Composable
            fun fact(@StringRes label: Int, value: String) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text(label), style = Hx.type.micro, color = colors.textTertiary,
                        modifier = Modifier.weight(1f),
                    )
                    Text(value, style = Hx.type.mono, color = colors.textPrimary, maxLines = 1)
                }
            }
            // Latency and jitter are shown raw with an " ms" suffix, e.g. latencyMs 42 gives "42
            // ms".
            fact(ReportDetailsCopy.exitLatency, "${exit.latencyMs} ms")
            fact(ReportDetailsCopy.exitJitter, "${exit.jitterMs} ms")
            fact(ReportDetailsCopy.exitDuration, SessionTimerMath.hms(exit.durationSeconds))
            // The method is a fixed "VPN" string, not read from exit.
            fact(ReportDetailsCopy.exitMethod, "VPN")
            // Reading now.value here subscribes this composition to the clock state, so each new
            // value recomposes and refreshes the relative time, formatted in the current language.
            Text(
                text(ReportDetailsCopy.verified(exit.verifiedAt.formatRelative(now.value, lang))),
                style = Hx.type.micro,
                color = colors.verified,
            )
        }
    }
}
