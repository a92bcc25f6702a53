package com.veldario.vpn.ui.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.paneTitle
import com.veldario.vpn.ui.copy.HxFormat
import com.veldario.vpn.ui.copy.currentLanguage
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxShapes
import com.veldario.vpn.ui.design.HxSpace

@Composable
internal fun StepLabel(current: Int, total: Int) {
    val colors = Hx.colors
    val lang = currentLanguage
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(HxSpace.sm),
    ) {
        // A total below 1 leaves the range empty, so no bars are drawn and only the caption shows.
        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(HxSpace.xxs),
        ) {
            // One small bar per step, drawn according to its position relative to the current step.
            for (i in 1..total) {
                // Keyed on i, current and colors so the same lambda is reused across
                // recompositions and drawBehind only redraws when one of them changes. Bars
                // 1..current use the accent colour: current 2 of total 4 gives two accent bars,
                // then two muted ones.
                val drawStep = remember<DrawScope.() -> Unit>(i, current, colors) {
                    { drawRect(if (i <= current) colors.accent else colors.textMuted) }
                }
                Box(
                    modifier = Modifier
                        .size(HxSpace.md, HxSpace.xxs)
                        .clip(HxShapes.chip)
                        .drawBehind(drawStep),
                )
            }
        }
        // Both numbers are formatted for the current language before filling the "n" and "total"
        // placeholders.
        Text(
            text = OnboardingCopy.stepOf.with(
                "n" to HxFormat.number(current.toLong(), lang),
                "total" to HxFormat.number(total.toLong(), lang),
            ).text(),
            color = colors.textMuted,
            style = Hx.type.caption,
        )
    }
}

private fun WhereIsMyLinkLambda1(openDelegate: MutableState<Boolean>): Boolean {
    return openDelegate.value
}

private fun WhereIsMyLinkLambda2(openDelegate: MutableState<Boolean>, value: Boolean) {
    openDelegate.value = value
}

/**
 * Accessibility services use paneTitle to announce this screen when it appears.
 */
internal fun applyScreenTitle(title: String, semantics: SemanticsPropertyReceiver) {
    semantics.paneTitle = title
}
