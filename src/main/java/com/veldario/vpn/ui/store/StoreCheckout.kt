/*
 * Renders the store checkout screen for one plan: a summary card, a payment method choice, a
 * Telegram linking prompt, any issue and a button to buy in the bot. StoreCheckout first folds the
 * catalog, the plan and the UI state into a Checkout. That Checkout alone decides which method
 * rows appear and which one is selected. Method choices flow out only through actions.onMethod
 * with the literal strings "card" and "wallet", which are the same strings compared against
 * checkout.method. The wallet row reuses the card row's composable, adding dimming and a shortfall
 * note when the wallet cannot cover the price.
 */
package com.veldario.vpn.ui.store

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextDirection
import com.veldario.vpn.core.store.StoreCatalog
import com.veldario.vpn.core.store.StorePlan
import com.veldario.vpn.ui.copy.HxFormat
import com.veldario.vpn.ui.copy.currentLanguage
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxButton
import com.veldario.vpn.ui.design.HxButtonSize
import com.veldario.vpn.ui.design.HxButtonStyle
import com.veldario.vpn.ui.design.HxCard
import com.veldario.vpn.ui.design.HxIconWell
import com.veldario.vpn.ui.design.HxIcons
import com.veldario.vpn.ui.design.HxLevel
import com.veldario.vpn.ui.design.HxSectionHeader
import com.veldario.vpn.ui.design.HxSpace
import com.veldario.vpn.ui.design.HxStatusPill
import com.veldario.vpn.ui.design.HxTone
import com.veldario.vpn.ui.design.BankCard
import com.veldario.vpn.ui.design.hxSelectedState
import com.veldario.vpn.ui.design.Wallet

@Composable
fun StoreCheckout(state: StoreUiState, catalog: StoreCatalog, plan: StorePlan, actions: StoreActions) {
    // Selection below reads checkout.method rather than state.method, so whatever checkoutOf
    // resolves is what the rows show as chosen.
    val checkout = checkoutOf(catalog, plan, state.method, state.linked, state.link, state.placing)

    if (state.renewing) RenewLine(state.renewName)
    SummaryCard(catalog, plan)

    // The header and group appear only if at least one method is offered; with neither offered,
    // the screen shows no method choice at all.
    if (checkout.cardOffered || checkout.walletOffered) {
        HxSectionHeader(StoreCopy.methodTitle.text())
        // selectableGroup groups the rows, which carry the RadioButton role, so accessibility
        // services treat them as one set of radio options.
        Column(
            modifier = Modifier.fillMaxWidth().selectableGroup(),
            verticalArrangement = Arrangement.spacedBy(HxSpace.stack),
        ) {
            if (checkout.cardOffered) {
                MethodRow(
                    icon = HxIcons.BankCard,
                    title = StoreCopy.methodCard.text(),
                    sub = StoreCopy.methodCardSub.text(),
                    selected = checkout.method == "card",
                    testTag = "store_method_card",
                    onClick = { actions.onMethod("card") },
                )
            }
            if (checkout.walletOffered) WalletRow(checkout, catalog, state.linked, actions)
        }
    }

    // The link prompt depends only on the linked flag, not on which methods are offered.
    if (!state.linked) LinkLine(state.link, state.botHandle)
    state.issue?.let { IssueLine(it) }

    // The buy-in-bot button is always rendered, even when no in-app method is offered.
    HxButton(
        text = StoreCopy.buyInBot.text(),
        onClick = actions.onBuyInBot,
        modifier = Modifier.fillMaxWidth().padding(top = HxSpace.sm),
        style = HxButtonStyle.Ghost,
        size = HxButtonSize.Medium,
        leadingIcon = HxIcons.telegram,
        testTag = "store_buy_in_bot",
    )
}

@Composable
private fun SummaryCard(catalog: StoreCatalog, plan: StorePlan) {
    val colors = Hx.colors
    val lang = currentLanguage
    // Picks the first category whose plans contain this plan's id. If the plan is listed in two
    // categories, the earlier one is named. If none matches, the category line is skipped.
    val category = catalog.categories.firstOrNull { cat -> cat.plans.any { it.id == plan.id } }
    HxCard(modifier = Modifier.fillMaxWidth(), testTag = "store_summary") {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(HxSpace.md),
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(HxSpace.xxs),
            ) {
                Text(
                    text = planSummary(plan).resolve(lang),
                    color = colors.textStrong,
                    style = Hx.type.title,
                )
                if (category != null) {
                    Text(
                        text = categoryName(category).resolve(lang),
                        color = colors.textMuted,
                        style = Hx.type.bodySmall,
                    )
                }
            }
            // The price sits outside the weighted column, so the column takes only the width the
            // price leaves over.
            Text(
                text = priceCopy(plan.price).text(),
                color = colors.accentText,
                style = Hx.type.title,
            )
        }
    }
}

@Composable
private fun MethodRow(
    icon: ImageVector,
    title: String,
    sub: String,
    selected: Boolean,
    testTag: String,
    onClick: () -> Unit,
    dimmed: Boolean = false,
    note: (@Composable () -> Unit)? = null,
) {
    val colors = Hx.colors
    // The semantics block sets selected and the RadioButton role on the card itself, with
    // mergeDescendants false.
    HxCard(
        modifier = Modifier
            .fillMaxWidth()
            .chosen(selected)
            .semantics(mergeDescendants = false) {
                this.selected = selected
                role = Role.RadioButton
            }
            .hxSelectedState(selected, currentLanguage),
        level = if (selected) HxLevel.Highest else HxLevel.Raised,
        onClick = onClick,
        testTag = testTag,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(HxSpace.md),
        ) {
            // Only the icon and the two texts get this alpha (0.6 when dimmed). The note and the
            // card keep full opacity, so a shortfall message stays readable on a dimmed row.
            val dim = Modifier.alpha(if (dimmed) DIMMED else 1f)
            HxIconWell(
                icon = icon,
                modifier = dim,
                tint = if (selected) colors.accent else colors.textMuted,
                background = if (selected) colors.accentSoft else colors.surface2,
            )
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(HxSpace.xxs),
            ) {
                Text(text = title, modifier = dim, color = colors.textStrong, style = Hx.type.bodyStrong)
                Text(text = sub, modifier = dim, color = colors.textMuted, style = Hx.type.bodySmall)
                note?.invoke()
            }
        }
    }
}

@Composable
private fun WalletRow(checkout: Checkout, catalog: StoreCatalog, linked: Boolean, actions: StoreActions) {
    val colors = Hx.colors
    // A shortfall of null, 0 or a negative value becomes null, which means no dimming and no note.
    // For example, 250 keeps the row dimmed and shows 250 in the note.
    val short = checkout.walletShort?.takeIf { it > 0L }
    val balance = walletBalanceOf(catalog)
    // The balance is appended only when the account is linked and the catalog yields a balance. A
    // linked account with a null balance falls back to the after-link copy, the same as an
    // unlinked one.
    val sub = when {
        linked && balance != null -> StoreCopy.methodWalletSub + StoreCopy.walletBalance.with("amount" to priceCopy(balance))
        else -> StoreCopy.methodWalletSub + StoreCopy.walletAfterLink
    }
    MethodRow(
        icon = HxIcons.Wallet,
        title = StoreCopy.methodWallet.text(),
        sub = sub.text(),
        selected = checkout.method == "wallet",
        testTag = "store_method_wallet",
        dimmed = short != null,
        note = short
            ?.let {
                // The lambda is marked @Composable so it fits the note parameter's type, and it
                // captures the positive shortfall as it.
                @Composable {
                    Text(
                        text = StoreCopy.walletShort.with("amount" to priceCopy(it)).text(),
                        modifier = Modifier.testTag("store_wallet_short"),
                        color = colors.alert,
                        style = Hx.type.label,
                    )
                }
            },
        onClick = { actions.onMethod("wallet") },
    )
}

// ── the Telegram linking ──────────────────────────────────────────────────

@Composable
fun LinkLine(link: LinkUi, botHandle: String, modifier: Modifier = Modifier) {
    val colors = Hx.colors
    Column(
        modifier = modifier.fillMaxWidth().testTag("store_link_card"),
        verticalArrangement = Arrangement.spacedBy(HxSpace.sm),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(HxSpace.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            HxIconWell(icon = HxIcons.telegram, tint = colors.accent, background = colors.accentSoft)
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = StoreCopy.linkOnce.text(),
                    color = colors.text,
                    style = Hx.type.bodyStrong,
                )
                // The handle is passed through HxFormat.ltr and uses content-based text direction,
                // so its own characters set its direction instead of the surrounding language.
                Text(
                    text = HxFormat.ltr(botHandle),
                    color = colors.textMuted,
                    style = Hx.type.caption.copy(textDirection = TextDirection.Content),
                )
            }
        }
        // The row above is always shown, and only the area under it changes with the link state.
        when (link) {
            is LinkUi.Waiting -> {
                HxStatusPill(
                    text = StoreCopy.linkWaiting.text(),
                    tone = HxTone.Working,
                    pulsing = true,
                )
                // A blank code shows no code line; only the pulsing waiting pill appears.
                if (link.code.isNotBlank()) {
                    Text(
                        text = StoreCopy.linkCode.with("code" to HxFormat.ltr(link.code)).text(),
                        color = colors.textFaint,
                        style = Hx.type.caption.copy(textDirection = TextDirection.Content),
                    )
                }
            }
            is LinkUi.Failed -> IssueLine(link.issue)
            else -> Unit
        }
    }
}

/**
 * Alpha used for the icon and texts of a dimmed method row.
 */
private const val DIMMED = 0.6f
