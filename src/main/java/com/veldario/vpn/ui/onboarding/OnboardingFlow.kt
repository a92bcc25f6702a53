/*
 * Renders the onboarding language picker: a wing mark, the app wordmark, a two-language heading,
 * one selectable card each for Persian and English, and a two-language footer. LanguageScreen
 * holds no selection of its own. It reads state.selected and hands actions.onChoose to each
 * LanguageCard. A card only reports its own AppLanguage when tapped, so the highlight moves only
 * when the caller supplies a new LanguageUiState. The heading and footer text is shown in both
 * languages, each with an explicit text direction, because the screen appears before any language
 * has been chosen.
 */
package com.veldario.vpn.ui.onboarding

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDirection
import com.veldario.vpn.ui.copy.AppCopy
import com.veldario.vpn.ui.copy.AppLanguage
import com.veldario.vpn.ui.copy.currentLanguage
import com.veldario.vpn.ui.design.VeldarioMotion
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxIcons
import com.veldario.vpn.ui.design.HxLevel
import com.veldario.vpn.ui.design.HxShapes
import com.veldario.vpn.ui.design.HxSize
import com.veldario.vpn.ui.design.HxSpace
import com.veldario.vpn.ui.design.HxTone
import com.veldario.vpn.ui.design.HxWordmark
import com.veldario.vpn.ui.design.HxSharedScope
import com.veldario.vpn.ui.design.hxPressScale
import com.veldario.vpn.ui.design.hxSelectedState
import com.veldario.vpn.ui.design.hxSharedBounds
import com.veldario.vpn.ui.design.hxSurface
import com.veldario.vpn.ui.design.rememberHxHaptics
import com.veldario.vpn.ui.wing.VeldarioWingMark
import com.veldario.vpn.ui.wing.VeldarioWingState
import com.veldario.vpn.ui.wing.rememberWingReducedMotion

/**
 * Monogram for the Persian card's leading tile, passed to LanguageCard unchanged.
 */
private const val MONOGRAM_FA = "\u0641\u0627"
/**
 * Monogram for the English card's leading tile.
 */
private const val MONOGRAM_EN = "En"

/**
 * Each card's selected flag comes from an equality test against state.selected. If that value
 * matches neither AppLanguage.Fa nor AppLanguage.En, no card is drawn as selected.
 */
@Composable
fun LanguageScreen(
    state: LanguageUiState,
    actions: LanguageActions,
    modifier: Modifier = Modifier,
) {
    val colors = Hx.colors
    val motion = Hx.motion
    // The app-wide reduce-motion setting wins; otherwise ask the wing for its own preference.
    val wingReduced = motion.reduceMotion || rememberWingReducedMotion()

    // The outer box carries the "screen_onboarding" tag and GateScaffold carries
    // "screen_language", so tests can look up either the flow or this specific screen.
    Box(
        modifier.testTag("screen_onboarding"),
        contentAlignment = Alignment.TopStart,
    ) {
        GateScaffold(
            testTag = "screen_language",
            verticalArrangement = Arrangement.spacedBy(HxSpace.md, Alignment.CenterVertically),
        ) {
            // The stage is wider than the mark by HxSpace.giant, while the mark itself is capped
            // at HxSize.splashWing. This leaves space around the wing at every width.
            WingStage(
                width = HxSize.splashWing + HxSpace.giant,
                tone = HxTone.Working,
            ) {
                // The arguments are positional: a fixed Disconnected state, the reduced-motion
                // flag computed above, then true. The shared-bounds key "wing" together with
                // HxSharedScope.Gate identifies this mark's bounds.
                VeldarioWingMark(
                    Modifier
                        .widthIn(max = HxSize.splashWing)
                        .fillMaxWidth()
                        .hxSharedBounds("wing", HxSharedScope.Gate),
                    VeldarioWingState.Disconnected,
                    wingReduced,
                    true,
                )
            }

            // The wordmark always shows the Persian app name, whichever language is currently
            // selected.
            HxWordmark(
                AppCopy.appName.fa,
                modifier = Modifier.hxRise(1),
            )

            // The hxRise arguments run 1 through 5 in layout order from top to bottom: wordmark,
            // heading block, Persian card, English card, footer.
            Column(
                Modifier.hxRise(2),
                verticalArrangement = Arrangement.spacedBy(HxSpace.xxs),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Only the Persian line is marked as a heading for accessibility. The English line
                // beneath it has no heading semantics.
                Text(
                    OnboardingCopy.chooseLanguage.fa,
                    modifier = Modifier.semantics { heading() },
                    color = colors.textStrong,
                    textAlign = TextAlign.Center,
                    style = Hx.type.headline.copy(textDirection = TextDirection.Rtl),
                )
                Text(
                    OnboardingCopy.chooseLanguage.en,
                    color = colors.textMuted,
                    textAlign = TextAlign.Center,
                    style = Hx.type.body.copy(textDirection = TextDirection.Ltr),
                )
            }

            // selectableGroup lets accessibility services treat the two cards as one set of radio
            // options, which matches the Role.RadioButton set on each card.
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(top = HxSpace.sm)
                    .selectableGroup(),
                verticalArrangement = Arrangement.spacedBy(HxSpace.stack),
            ) {
                // The Persian card takes the .fa variants of its copy, and the English card below
                // takes the .en variants.
                LanguageCard(
                    language = AppLanguage.Fa,
                    name = AppCopy.languagePersian.fa,
                    greeting = OnboardingCopy.languageGreeting.fa,
                    monogram = MONOGRAM_FA,
                    selected = state.selected == AppLanguage.Fa,
                    onChoose = actions.onChoose,
                    testTag = "language_fa",
                    modifier = Modifier.hxRise(3),
                )
                LanguageCard(
                    language = AppLanguage.En,
                    name = AppCopy.languageEnglish.en,
                    greeting = OnboardingCopy.languageGreeting.en,
                    monogram = MONOGRAM_EN,
                    selected = state.selected == AppLanguage.En,
                    onChoose = actions.onChoose,
                    testTag = "language_en",
                    modifier = Modifier.hxRise(4),
                )
            }

            // The footer is the last element in layout order and is spaced a little below the
            // cards. Each of its lines forces its own text direction, just as the heading does.
            Column(
                Modifier
                    .hxRise(5)
                    .padding(top = HxSpace.xs),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    OnboardingCopy.languageChangeLater.fa,
                    color = colors.textFaint,
                    textAlign = TextAlign.Center,
                    style = Hx.type.caption.copy(textDirection = TextDirection.Rtl),
                )
                Text(
                    OnboardingCopy.languageChangeLater.en,
                    color = colors.textFaint,
                    textAlign = TextAlign.Center,
                    style = Hx.type.caption.copy(textDirection = TextDirection.Ltr),
                )
            }
        }
    }
}

/**
 * Draws one language option, laid out in that language's direction. The card never changes its own
 * selected flag; tapping it only calls onChoose with its language.
 */
@Composable
private fun LanguageCard(
    language: AppLanguage,
    name: String,
    greeting: String,
    monogram: String,
    selected: Boolean,
    onChoose: (AppLanguage) -> Unit,
    testTag: String,
    modifier: Modifier = Modifier,
) {
    val colors = Hx.colors
    val motion = Hx.motion
    val haptics = rememberHxHaptics()
    // This single interaction source is remembered and shared by hxPressScale and selectable. As a
    // result, the press scale reacts to the same presses that trigger the ripple.
    val interaction = remember { MutableInteractionSource() }
    // Animates the border between accent (selected) and hairline (unselected), using the short
    // motion spec supplied by motion.spec.
    val edgeColor by animateColorAsState(
        targetValue = if (selected) colors.accent else colors.hairline,
        animationSpec = motion.spec(VeldarioMotion.short()),
        label = "languageEdge",
    )

    // Each card is laid out in its own language's direction.
    CompositionLocalProvider(LocalLayoutDirection provides language.layoutDirection) {
        // Modifier order matters here. The border is drawn before clip, and selectable comes after
        // clip so the ripple stays inside the card shape. Padding comes last, so the padded area
        // is still clickable. Tapping a card that is already selected still runs haptics.confirm()
        // and calls onChoose again.
        Row(
            modifier = modifier
                .testTag(testTag)
                .fillMaxWidth()
                .heightIn(min = HxSize.rowTall + HxSpace.md)
                .hxPressScale(interaction)
                .hxSurface(
                    level = if (selected) HxLevel.High else HxLevel.Raised,
                    shape = HxShapes.card,
                )
                .border(HxSize.hairline, edgeColor, HxShapes.card)
                .clip(HxShapes.card)
                .selectable(
                    selected = selected,
                    onClick = {
                        haptics.confirm()
                        onChoose(language)
                    },
                    interactionSource = interaction,
                    indication = ripple(color = colors.accent),
                    role = Role.RadioButton,
                )
                .hxSelectedState(selected, currentLanguage)
                .padding(HxSpace.lg, HxSpace.md),
            horizontalArrangement = Arrangement.spacedBy(HxSpace.lg),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A pill-shaped leading tile, HxSize.leadingTile plus HxSpace.sm on each side, with
            // the monogram centered inside.
            Box(
                Modifier
                    .size(HxSize.leadingTile + HxSpace.sm)
                    .background(colors.accentSoft, HxShapes.pill)
                    .border(HxSize.hairline, colors.hairlineStrong, HxShapes.pill),
                contentAlignment = Alignment.Center,
            ) {
                Text(monogram, color = colors.accentText, style = Hx.type.title)
            }

            // weight(1f) gives the text column all the leftover width. This pushes the icon to the
            // trailing edge, which is the left edge under an RTL layout direction.
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(HxSpace.xxs),
            ) {
                Text(name, color = colors.textStrong, style = Hx.type.titleLarge)
                Text(greeting, color = colors.textMuted, style = Hx.type.bodySmall)
            }

            // The icon is decorative, so contentDescription is null. Selection is already conveyed
            // by the selectable semantics. A selected card swaps the chevron for an accent-tinted
            // check.
            Icon(
                if (selected) HxIcons.checkCircle else HxIcons.chevron,
                contentDescription = null,
                modifier = Modifier.size(HxSize.icon),
                tint = if (selected) colors.accent else colors.textFaint,
            )
        }
    }
}
