package com.veldario.vpn.ui.report

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.veldario.vpn.ui.copy.AppLanguage
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.copy.HxFormat
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxFlag
import com.veldario.vpn.ui.design.HxSize
import com.veldario.vpn.ui.design.HxSpace

// Verified-exit card: the country flag and name, the masked address,
// the time-since-verified/checked line and the check-again button.
@Composable
private fun VerifiedExitCard(
    state: ConnectionReportUiState,
    actions: ConnectionReportActions,
    lang: AppLanguage,
    now: State<Long>,
) {
    val colors = Hx.colors
    // Without a verified exit the card renders nothing at all.
    val exit = state.exit ?: return
    HxToneCard(tone = CardTone.Verified) {
        Text(
            text = text(ReportCopy.exit),
            color = colors.verified,
            style = Hx.type.caption,
        )

        Row(
            modifier =
                Modifier.padding(top = HxSpace.sm),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(HxSpace.md),
        ) {
            HxFlag(code = exit.countryCode, size = HxSize.leadingTile)
            Column(Modifier.weight(1f)) {
                Text(
                    text = text(exit.countryName),
                    color = colors.textStrong,
                    style = Hx.type.titleLarge,
                )
                // A blank masked address leaves out the whole address line rather than drawing an
                // empty row.
                if (exit.maskedIp.isNotBlank()) {
                    Text(
                        text = HxFormat.ltr(exit.maskedIp),
                        color = colors.text,
                        style = Hx.type.numeric,
                    )
                }
            }
        }
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(top = HxSpace.sm),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(HxSpace.sm),
        ) {
            val parts =
                buildList {
                    // Reading now.value here makes the line recompose whenever the clock state
                    // ticks, so the ages stay current. With now at 10000 and verifiedAtMillis at
                    // 4000, relative gets 6000 ms.
                    add(
                        ReportCopy.verifiedAgo
                            .with("time" to HxFormat.relative(now.value - exit.verifiedAtMillis, lang))
                            .resolve(lang),
                    )
                    // The checked line is added only once a check has run. Without one, the join
                    // holds just the verified line.
                    state.checkedAtMillis?.let { checkedAt ->
                        add(
                            ReportCopy.checkedAgo
                                .with("time" to HxFormat.relative(now.value - checkedAt, lang))
                                .resolve(lang),
                        )
                    }
                }
            // Weight lets the text take the remaining width, so the check-again button stays at
            // the row's end.
            Text(
                text = HxFormat.join(parts, lang),
                modifier = Modifier.weight(1f),
                color = colors.textMuted,
                style = Hx.type.caption,
            )
            CheckAgainButton(checking = state.checking, onClick = actions.onCheckAgain)
        }
    }
}
