/*
 * Two private composables for the onboarding import screen: a collapsible help block with numbered
 * steps and a button that calls a caller-supplied callback, and a thin segmented progress bar. The
 * help block keeps its open state in local remembered state, so the caller only sets where it
 * starts. All visible strings go through text(), and step numbers are formatted for the language
 * read from LocalAppLanguage.
 */
package com.veldario.vpn.ui.onboarding

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.veldario.vpn.ui.copy.HxFormat
import com.veldario.vpn.ui.copy.LocalAppLanguage
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxButton
import com.veldario.vpn.ui.design.HxButtonSize
import com.veldario.vpn.ui.design.HxButtonStyle
import com.veldario.vpn.ui.design.HxIcons
import com.veldario.vpn.ui.design.HxSize
import com.veldario.vpn.ui.design.HxSpace

// Expandable help that lists the numbered steps for getting the link from the bot.
@Composable
private fun WhereIsMyLink(
    bot: String,
    onOpenBot: () -> Unit,
    initiallyOpen: Boolean,
) {
    // remember has no key, so initiallyOpen is read only on first composition; changing it later
    // does not open or close an already shown block.
    var open by remember { mutableStateOf(initiallyOpen) }
    // The chevron turns to 90 degrees when open and back to 0 when closed; a damping ratio of 0.7
    // lets the spring overshoot slightly before settling.
    val arrowDeg by animateFloatAsState(if (open) 90f else 0f, spring(dampingRatio = 0.7f, stiffness = 500f), label = "")
    val colors = Hx.colors
    val language = LocalAppLanguage.current
    Column {
        // The whole row toggles the block, not just the chevron. Because clickable comes before
        // padding, the vertical padding is part of the tap area.
        Row(
            modifier = Modifier.fillMaxWidth().clickable { open = !open }.semantics { role = Role.Button }
                .padding(vertical = HxSpace.xs),
            horizontalArrangement = Arrangement.spacedBy(HxSpace.xs),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The content description is null because the text beside it already names the action.
            Icon(
                HxIcons.chevron, null,
                Modifier.size(HxSize.chevron).graphicsLayer { rotationZ = arrowDeg },
                tint = colors.textMuted
            )
            Text(text(OnboardingCopy.whereIsMyLink), style = Hx.type.bodySmall, color = colors.accentText)
        }
        AnimatedVisibility(
            visible = open,
            enter = fadeIn() + expandVertically(),
            exit = fadeOut() + shrinkVertically(),
        ) {
            Column(Modifier.fillMaxWidth().padding(start = HxSpace.md, end = HxSpace.md, bottom = HxSpace.md), verticalArrangement = Arrangement.spacedBy(HxSpace.sm)) {
                // The bot value passes through HxFormat.ltr before it is substituted for the "bot"
                // placeholder in the first step.
                val steps = listOf(
                    text(OnboardingCopy.whereStep1.with("bot" to HxFormat.ltr(bot))),
                    text(OnboardingCopy.whereStep2),
                    text(OnboardingCopy.whereStep3),
                )
                // forEachIndexed counts from zero, so the label adds one. The three steps
                // therefore show as 1, 2, 3.
                steps.forEachIndexed { index, line ->
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(HxSpace.sm), verticalAlignment = Alignment.Top,
                        // Number and text are read as one item.
                        modifier = Modifier.semantics(mergeDescendants = true) {},
                    ) {
                        // The number column has a fixed width and centred text, so the step texts
                        // start at the same x in every row.
                        Text(
                            HxFormat.number(index + 1, language), style = Hx.type.bodyStrong, color = colors.accentText,
                            textAlign = TextAlign.Center, modifier = Modifier.width(HxSize.iconSmall),
                        )
                        // weight(1f) gives the step text all remaining width, so long lines wrap
                        // instead of pushing the row wider.
                        Text(line, style = Hx.type.bodySmall, color = colors.text, modifier = Modifier.weight(1f))
                    }
                }
                // onOpenBot is passed through unchanged; the test tag lets UI tests find this
                // button.
                HxButton(text(OnboardingCopy.openBot), style = HxButtonStyle.Tonal, size = HxButtonSize.Small, leadingIcon = HxIcons.telegram, onClick = onOpenBot, testTag = "import_open_bot")
            }
        }
    }
}

// Segmented progress: segments up to the current step use the accent colour.
@Composable
private fun StepLabel(current: Int, total: Int) {
    val colors = Hx.colors
    Row(
        modifier = Modifier.fillMaxWidth().semantics(mergeDescendants = true) {},
        horizontalArrangement = Arrangement.spacedBy(HxSpace.xs),
    ) {
        // Segments are numbered from one, so i <= current fills exactly current segments. With
        // current 2 and total 4, segments 1 and 2 are accent and 3 and 4 are hairline. With total
        // 0 the range is empty and nothing is drawn.
        for (i in 1..total) {
            Box(
                Modifier.weight(1f).height(2.dp).drawBehind {
                    drawRect(if (i <= current) colors.accent else colors.hairlineStrong)
                }
            )
        }
    }
}
