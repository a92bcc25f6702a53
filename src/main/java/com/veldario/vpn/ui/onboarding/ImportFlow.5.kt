package com.veldario.vpn.ui.onboarding

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.LayoutDirection
import com.veldario.vpn.ui.copy.currentLanguage
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.VeldarioMotion
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxIcons
import com.veldario.vpn.ui.design.HxLevel
import com.veldario.vpn.ui.design.HxShapes
import com.veldario.vpn.ui.design.HxSize
import com.veldario.vpn.ui.design.HxSpace
import com.veldario.vpn.ui.design.hxSurface
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.foundation.layout.width
import com.veldario.vpn.ui.copy.AppLanguage
import com.veldario.vpn.ui.copy.HxFormat
import com.veldario.vpn.ui.design.HxButton
import com.veldario.vpn.ui.design.HxButtonSize
import com.veldario.vpn.ui.design.HxButtonStyle
import com.veldario.vpn.ui.design.HxColors

// Collapsible "where is my link" help card: a tappable header row with a
// chevron and an animated panel pointing the user to the bot.
@Composable
internal fun WhereIsMyLink(bot: String, onOpenBot: () -> Unit, initiallyOpen: Boolean) {
    val hx = Hx.colors
    val s = currentLanguage
    val motion = Hx.motion
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    // rememberSaveable keeps the open flag across configuration changes and saved-state restore,
    // so initiallyOpen is read only when no saved value exists.
    val openState = rememberSaveable { mutableStateOf(initiallyOpen) }
    val open by openState
    // State description for accessibility services, re-resolved on every recomposition so it
    // always matches the current open flag.
    val state = text(if (open) OnboardingCopy.shown else OnboardingCopy.hidden)
    Column(
        Modifier
            .testTag("import_help")
            .fillMaxWidth()
            .hxSurface(HxLevel.Raised, HxShapes.card),
    ) {
        // One string serves as both the visible header text and the click action label, so the
        // spoken action matches what is shown.
        val headerLabel = text(OnboardingCopy.whereIsLink)
        Row(
            Modifier
                .fillMaxWidth()
                .clip(HxShapes.card)
                .clickable(role = Role.Button, onClickLabel = headerLabel) { openState.value = !open }
                .semantics { whereIsMyLinkSemantics(state, openState) }
                .heightIn(min = HxSize.touch)
                .padding(horizontal = HxSpace.md, vertical = HxSpace.sm),
            horizontalArrangement = Arrangement.spacedBy(HxSpace.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Both icons pass a null contentDescription because the header text and state
            // description already carry the meaning.
            Icon(
                imageVector = HxIcons.help,
                contentDescription = null,
                modifier = Modifier.size(HxSize.iconSmall),
                tint = hx.accentText,
            )
            Text(headerLabel, Modifier.weight(1f), color = hx.textStrong, style = Hx.type.bodyStrong)
            // Closed is 0°. Open is a quarter turn, 90° in LTR and -90° in RTL, so the turn
            // mirrors the layout direction.
            Icon(
                imageVector = HxIcons.chevron,
                contentDescription = null,
                modifier = Modifier
                    .size(HxSize.iconSmall)
                    .rotate(if (!open) 0f else if (rtl) -90f else 90f),
                tint = hx.textMuted,
            )
        }
        // With reduced motion the panel only fades over the micro duration. Otherwise it also
        // expands and shrinks, so the card height animates.
        AnimatedVisibility(
            visible = open,
            enter = if (motion.reduceMotion) fadeIn(VeldarioMotion.micro()) else fadeIn(VeldarioMotion.mediumIn()) + expandVertically(VeldarioMotion.mediumIn()),
            exit = if (motion.reduceMotion) fadeOut(VeldarioMotion.micro()) else fadeOut(VeldarioMotion.mediumOut()) + shrinkVertically(VeldarioMotion.mediumOut()),
        ) {
            whereIsMyLinkPanel(bot, onOpenBot, s, hx, this)
        }
    }
}

/** The open panel of [WhereIsMyLink]: the numbered steps to get the link from the bot. */
@Composable
private fun whereIsMyLinkPanel(
    bot: String,
    onOpenBot: () -> Unit,
    language: AppLanguage,
    colors: HxColors,
    scope: AnimatedVisibilityScope,
) {
    Column(Modifier.fillMaxWidth().padding(start = HxSpace.md, end = HxSpace.md, bottom = HxSpace.md), verticalArrangement = Arrangement.spacedBy(HxSpace.sm)) {
        val steps = listOf(
            text(OnboardingCopy.whereStep1.with("bot" to HxFormat.ltr(bot))),
            text(OnboardingCopy.whereStep2),
            text(OnboardingCopy.whereStep3),
        )
        steps.forEachIndexed { index, line ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(HxSpace.sm), verticalAlignment = Alignment.Top,
                modifier = Modifier.semantics(mergeDescendants = true) {},
            ) {
                Text(
                    HxFormat.number(index + 1L, language), style = Hx.type.bodyStrong, color = colors.accentText,
                    textAlign = TextAlign.Center, modifier = Modifier.width(HxSize.iconSmall),
                )
                Text(line, style = Hx.type.bodySmall, color = colors.text, modifier = Modifier.weight(1f))
            }
        }
        HxButton(text(OnboardingCopy.openBot), style = HxButtonStyle.Tonal, size = HxButtonSize.Small, leadingIcon = HxIcons.telegram, onClick = onOpenBot, testTag = "import_open_bot")
    }
}
