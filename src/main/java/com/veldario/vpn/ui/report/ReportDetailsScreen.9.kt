package com.veldario.vpn.ui.report

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.veldario.vpn.ui.copy.HxFormat
import com.veldario.vpn.ui.copy.LocalAppLanguage
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxFlag
import com.veldario.vpn.ui.design.HxSize
import com.veldario.vpn.ui.design.HxSpace
import com.veldario.vpn.ui.design.HxToneCard
import com.veldario.vpn.ui.model.ExitProof

// =============================================================================
// Details section.
// =============================================================================

@Composable
private fun VerifiedExitCard(exit: ExitProof, now: State<Long>) {
    // Card for a verified exit: flag, country name, the masked address when present, and the time
    // since verification.
    val colors = Hx.colors
    val lang = LocalAppLanguage.current
    HxToneCard {
        Text(
            text(ReportDetailsCopy.exitVerified),
            color = colors.verified,
            style = Hx.type.caption,
        )
        Row(
            modifier = Modifier.padding(top = HxSpace.sm),
            horizontalArrangement = Arrangement.spacedBy(HxSpace.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            HxFlag(exit.countryCode, size = HxSize.leadingTile)
            // Weight 1 gives the name column the width left after the flag and spacing.
            Column(Modifier.weight(1f)) {
                Text(
                    text(exit.countryName),
                    color = colors.textStrong,
                    style = Hx.type.title,
                )
                // The masked address is only shown when the exit reported one.
                if (exit.maskedIp.isNotBlank()) {
                    Text(
                        HxFormat.ltr(exit.maskedIp),
                        modifier = Modifier.semantics {
                            // Screen readers get the raw address, not the formatted text shown on
                            // screen.
                            contentDescription = exit.maskedIp
                        },
                        color = colors.text,
                        style = Hx.type.numeric,
                    )
                }
            }
        }
        // now.value is read here, so each clock tick recomposes this card, not its caller. The
        // difference is in milliseconds: now 1,000,000 minus verified 940,000 gives 60,000.
        Text(
            text(
                ReportDetailsCopy.verifiedAgo.with(
                    "time" to HxFormat.relative(now.value - exit.verifiedAtMillis, lang)
                )
            ),
            modifier = Modifier.padding(top = HxSpace.sm),
            color = colors.textMuted,
            style = Hx.type.caption,
        )
    }
}
