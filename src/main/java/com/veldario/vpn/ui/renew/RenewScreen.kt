/*
 * Builds the renewal screen from a RenewUiState and sends each tap back through RenewActions,
 * passing the selected service's subscription id. RenewScreen shows one of three bodies: a
 * skeleton while loading, an empty state when there are no services, or the full layout. The full
 * layout has a hero card, a service picker when there is more than one service, the steps, the
 * hand-off buttons and a caption. The websiteFirst flag is worked out once from RenewHandoff and
 * the VPN connection state. It is shared by the steps, RenewChoices and the caption, so all three
 * describe the same order. RenewChoices reads RenewHandoff again to fall back to a check button or
 * to Telegram alone, and builds its buttons through two private helpers.
 */
package com.veldario.vpn.ui.renew

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import com.veldario.vpn.ui.account.AccountCopy
import com.veldario.vpn.ui.account.GlowCard
import com.veldario.vpn.ui.account.ServiceRing
import com.veldario.vpn.ui.account.StatTile
import com.veldario.vpn.ui.account.StepList
import com.veldario.vpn.ui.account.facts
import com.veldario.vpn.ui.account.hxEntrance
import com.veldario.vpn.ui.account.rememberFirstVisit
import com.veldario.vpn.ui.account.ringData
import com.veldario.vpn.ui.account.ringTime
import com.veldario.vpn.ui.account.statusWord
import com.veldario.vpn.ui.account.verdict
import com.veldario.vpn.ui.copy.AppCopy
import com.veldario.vpn.ui.copy.AppLanguage
import com.veldario.vpn.ui.copy.Copy
import com.veldario.vpn.ui.copy.HxFormat
import com.veldario.vpn.ui.copy.currentLanguage
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxBanner
import com.veldario.vpn.ui.design.HxButton
import com.veldario.vpn.ui.design.HxButtonSize
import com.veldario.vpn.ui.design.HxButtonStyle
import com.veldario.vpn.ui.design.HxCard
import com.veldario.vpn.ui.design.HxEmptyState
import com.veldario.vpn.ui.design.HxIcons
import com.veldario.vpn.ui.design.HxRadioRow
import com.veldario.vpn.ui.design.HxRowGroup
import com.veldario.vpn.ui.design.HxScreen
import com.veldario.vpn.ui.design.HxSectionHeader
import com.veldario.vpn.ui.design.HxServiceRing
import com.veldario.vpn.ui.design.HxShapes
import com.veldario.vpn.ui.design.HxSize
import com.veldario.vpn.ui.design.HxSkeleton
import com.veldario.vpn.ui.design.HxSpace
import com.veldario.vpn.ui.design.HxStateAction
import com.veldario.vpn.ui.design.HxStatusPill
import com.veldario.vpn.ui.design.HxTone
import com.veldario.vpn.ui.model.ServiceSummary
import com.veldario.vpn.ui.shell.RenewHandoff

/**
 * The renew screen: shows the selected service, the renewal steps and the hand-off buttons
 * (Telegram and, where one exists, the web portal). The same subscription is extended.
 */
@Composable
fun RenewScreen(
    state: RenewUiState,
    actions: RenewActions,
    modifier: Modifier = Modifier,
) {
    // Read once per composition and passed to every hxEntrance call below, together with indices 0
    // to 6 in display order.
    val firstVisit = rememberFirstVisit()

    HxScreen(
        title = text(AppCopy.renew),
        testTag = "screen_renew",
        modifier = modifier,
        onBack = actions.onBack,
        backLabel = text(AppCopy.back),
    ) {
        // return@HxScreen leaves only the content lambda, so while loading the skeleton is the
        // whole body.
        if (state.loading) {
            RenewSkeleton()
            return@HxScreen
        }

        // When the list is empty, the screen returns here, before the first() call below, so that
        // call cannot throw.
        if (state.services.isEmpty()) {
            HxEmptyState(
                title = text(RenewCopy.noService),
                message = text(RenewCopy.noServiceSub),
                primary = HxStateAction(text(AppCopy.addSubscription), actions.onAddSubscription, icon = HxIcons.add),
            )
            return@HxScreen
        }

        // Falls back to the first service when no entry matches selectedId. For ids [a, b] and
        // selectedId c, the hero and actions use a.
        val selected = state.services.firstOrNull { it.subscriptionId == state.selectedId }
            ?: state.services.first()

        if (state.offline) {
            HxBanner(
                title = text(AccountCopy.offlineTitle),
                message = null,
                tone = HxTone.Caution,
                icon = HxIcons.offline,
                modifier = Modifier.hxEntrance(0, firstVisit),
            )
        }

        // waiting only marks the hero when the pending id is the one currently shown, not any
        // other service in the list.
        RenewHero(
            service = selected,
            waiting = state.waitingId == selected.subscriptionId,
            modifier = Modifier.hxEntrance(1, firstVisit),
        )

        // With a single service, the hero already names it, so the picker is skipped.
        if (state.services.size > 1) {
            HxSectionHeader(text(RenewCopy.which), modifier = Modifier.hxEntrance(2, firstVisit))
            HxRowGroup(modifier = Modifier.selectableGroup().hxEntrance(3, firstVisit)) {
                // Each row compares against selected rather than state.selectedId, so the fallback
                // service appears checked when the id is stale.
                state.services.forEach { service ->
                    HxRadioRow(
                        title = service.name,
                        selected = service.subscriptionId == selected.subscriptionId,
                        onSelect = { actions.onSelect(service.subscriptionId) },
                        subtitle = service.facts(),
                        leading = {
                            HxServiceRing(
                                dataFraction = service.dataFraction,
                                timeFraction = service.timeFraction,
                                tone = service.tone,
                                size = HxSize.iconLarge,
                                stroke = HxSpace.xxs + HxSpace.xxs / 2,
                            )
                        },
                        testTag = RenewTags.option(service.subscriptionId),
                    )
                }
            }
        }

        // True only when a portal exists and the VPN is off. With a portal and the VPN connected,
        // it is false and Telegram leads.
        val websiteFirst = RenewHandoff.hasWebPortal && !state.vpnConnected

        HxSectionHeader(text(RenewCopy.stepsTitle), modifier = Modifier.hxEntrance(4, firstVisit))
        HxCard(modifier = Modifier.hxEntrance(5, firstVisit)) {
            // The step copy depends on both the subscription id and the order flag, and each entry
            // is resolved to a string through text().
            StepList(steps = RenewCopy.steps(selected.subscriptionId, websiteFirst).map { text(it) }, testTag = "renew_steps")
        }

        Column(
            modifier = Modifier.fillMaxWidth().padding(top = HxSpace.sm).hxEntrance(6, firstVisit),
            verticalArrangement = Arrangement.spacedBy(HxSpace.sm),
            horizontalAlignment = Alignment.Start,
        ) {
            // Each callback captures selected.subscriptionId, so all buttons act on the service
            // shown in the hero.
            RenewChoices(
                websiteFirst = websiteFirst,
                onTelegram = { actions.onRenewInTelegram(selected.subscriptionId) },
                onWebsite = { actions.onRenewOnWebsite(selected.subscriptionId) },
                telegramTag = "renew_telegram",
                websiteTag = "renew_website",
                onCheck = { actions.onCheckRenewal(selected.subscriptionId) },
                checkTag = "renew_check",
            )

            // The in-app payment button is added only when the wallet is enabled, after the
            // hand-off choices, as a ghost button.
            if (state.walletEnabled) {
                HxButton(
                    text = text(RenewCopy.payInApp),
                    onClick = { actions.onPayInApp(selected.subscriptionId) },
                    style = HxButtonStyle.Ghost,
                    size = HxButtonSize.Medium,
                    testTag = "renew_wallet",
                    modifier = Modifier.fillMaxWidth(),
                )
            }

            // The caption follows the same cases as RenewChoices: without a hand-off it shows only
            // the same-subscription line; otherwise it adds, after a space, the website-first or
            // Telegram-fallback note.
            Text(
                text = if (!RenewHandoff.available) {
                    text(RenewCopy.sameSubscription)
                } else {
                    text(RenewCopy.sameSubscription) + " " + text(
                        if (websiteFirst) RenewCopy.websiteFirst else RenewCopy.telegramFallback,
                    )
                },
                style = Hx.type.caption,
                color = Hx.colors.textFaint,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth().padding(top = HxSpace.xs),
            )
        }
    }
}

/** The renew hand-off buttons, with the website first when asked and a portal exists. */
@Composable
fun RenewChoices(
    websiteFirst: Boolean,
    onTelegram: () -> Unit,
    onWebsite: () -> Unit,
    telegramTag: String,
    websiteTag: String,
    modifier: Modifier = Modifier,
    onCheck: () -> Unit = {},
    checkTag: String? = "renew_check",
) {
    // No hand-off available: offer only a renewal check.
    if (!RenewHandoff.available) {
        // The check button is the only control in this case. checkTag may be null, and onCheck
        // defaults to a no-op for callers that omit it.
        HxButton(
            text = text(RenewCopy.checkRenewal),
            onClick = onCheck,
            size = HxButtonSize.Large,
            leadingIcon = HxIcons.refresh,
            testTag = checkTag,
            modifier = modifier.fillMaxWidth(),
        )
        return
    }

    // No web portal: Telegram alone, as the primary button.
    if (!RenewHandoff.hasWebPortal) {
        // Here websiteFirst is ignored, because there is no website button to put first.
        RenewChoicesTelegram(modifier, onTelegram, telegramTag, primary = true)
        return
    }

    // Both helpers receive the same modifier, so a caller's modifier is applied to each button
    // separately, not to a wrapper around the pair.
    if (websiteFirst) {
        RenewChoicesWebsite(modifier, onWebsite, websiteTag, primary = true)
        RenewChoicesTelegram(modifier, onTelegram, telegramTag, primary = false)
    } else {
        RenewChoicesTelegram(modifier, onTelegram, telegramTag, primary = true)
        RenewChoicesWebsite(modifier, onWebsite, websiteTag, primary = false)
    }
}

/**
 * A primary button is large with the Primary style; a secondary one is medium with the Outline
 * style.
 */
@Composable
private fun RenewChoicesTelegram(
    modifier: Modifier,
    onTelegram: () -> Unit,
    telegramTag: String,
    primary: Boolean,
) {
    HxButton(
        text = text(AppCopy.renewInTelegram),
        onClick = onTelegram,
        style = if (primary) HxButtonStyle.Primary else HxButtonStyle.Outline,
        size = if (primary) HxButtonSize.Large else HxButtonSize.Medium,
        leadingIcon = HxIcons.telegram,
        testTag = telegramTag,
        modifier = modifier.fillMaxWidth(),
    )
}

/**
 * Mirrors RenewChoicesTelegram's style and size rules, but with the website label, the link icon
 * and its own tag.
 */
@Composable
private fun RenewChoicesWebsite(
    modifier: Modifier,
    onWebsite: () -> Unit,
    websiteTag: String,
    primary: Boolean,
) {
    HxButton(
        text = text(AppCopy.renewOnWebsite),
        onClick = onWebsite,
        style = if (primary) HxButtonStyle.Primary else HxButtonStyle.Outline,
        size = if (primary) HxButtonSize.Large else HxButtonSize.Medium,
        leadingIcon = HxIcons.link,
        testTag = websiteTag,
        modifier = modifier.fillMaxWidth(),
    )
}

/**
 * The hero stacks a name row with a status pill, a ring beside two stat tiles, an optional verdict
 * message and an optional waiting note.
 */
@Composable
private fun RenewHero(service: ServiceSummary, waiting: Boolean, modifier: Modifier = Modifier) {
    val colors = Hx.colors
    // The language is read once and used to resolve both label values below.
    val lang = currentLanguage
    val verdict = service.verdict()

    // The glow tone is passed only when the service needs renewal; otherwise it is null.
    GlowCard(tone = service.tone.takeIf { service.needsRenewal }, modifier = modifier, testTag = "renew_hero") {
        Row(
            horizontalArrangement = Arrangement.spacedBy(HxSpace.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the name the leftover width, so the status pill keeps its own size,
            // and maxLines caps long names at two lines.
            Text(
                text = service.name,
                style = Hx.type.title,
                color = colors.textStrong,
                maxLines = 2,
                modifier = Modifier.weight(1f),
            )
            HxStatusPill(text = service.statusWord(), tone = service.tone)
        }

        Row(
            horizontalArrangement = Arrangement.spacedBy(HxSpace.xl),
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.fillMaxWidth().padding(top = HxSpace.lg),
        ) {
            ServiceRing(
                service = service,
                size = HxSize.heroTouch + HxSpace.huge,
            )
            Column(
                verticalArrangement = Arrangement.spacedBy(HxSpace.md),
                modifier = Modifier.weight(1f),
            ) {
                // numericValue is null when daysLeft is unknown, and the tile still gets the
                // resolved text label.
                StatTile(
                    label = text(AccountCopy.timeLeft),
                    value = service.timeLabel.resolve(lang),
                    numericValue = service.daysLeft?.toDouble(),
                    dot = colors.ringTime(service.tone),
                )
                StatTile(
                    label = text(AccountCopy.dataLeft),
                    value = service.dataLabel.resolve(lang),
                    numericValue = service.dataLeftBytes?.toDouble(),
                    dot = colors.ringData(service.tone),
                    supporting = service.dataLimitBytes?.let {
                        // The total is formatted in both Persian and English and wrapped in a
                        // Copy, so the ofTotal template can be resolved in either language.
                        text(
                            AccountCopy.ofTotal.with(
                                "total" to Copy(
                                    HxFormat.dataSize(it, AppLanguage.Fa),
                                    HxFormat.dataSize(it, AppLanguage.En),
                                ),
                            ),
                        )
                    },
                )
            }
        }

        // Some verdicts carry no message, and then nothing is drawn. When there is one, it is
        // colored by the verdict's own tone, not the service tone.
        verdict.message?.let { message ->
            Text(
                text = text(message),
                color = colors.tone(verdict.tone),
                style = Hx.type.bodyStrong,
                modifier = Modifier.padding(top = HxSpace.lg),
            )
        }

        // The note has its own test tag, so its presence can be checked apart from the rest of the
        // hero.
        if (waiting) {
            Text(
                text = text(RenewCopy.waitingNote),
                color = colors.caution,
                style = Hx.type.bodySmall,
                modifier = Modifier.padding(top = HxSpace.sm).testTag("renew_waiting"),
            )
        }
    }
}

/**
 * Draws three placeholder blocks in the loaded layout's order: two card-shaped blocks, then one
 * control-shaped block.
 */
@Composable
private fun RenewSkeleton() {
    // Only the first block gets the top padding. Its height is three times heroTouch, against two
    // for the second block.
    HxSkeleton(
        modifier = Modifier.fillMaxWidth().padding(top = HxSpace.xs).height(HxSize.heroTouch * 3),
        shape = HxShapes.card,
    )
    HxSkeleton(modifier = Modifier.fillMaxWidth().height(HxSize.heroTouch * 2), shape = HxShapes.card)
    // The last block is as tall as a large button and uses the control shape rather than the card
    // shape.
    HxSkeleton(modifier = Modifier.fillMaxWidth().height(HxSize.buttonLarge), shape = HxShapes.control)
}
