/*
 * Renders the store screen from a StoreUiState and sends every user event through StoreActions.
 * The entry composable first works out whether checkout can be shown, and that one flag picks the
 * title, the back-button visibility, the bottom bar and the body. When checkout is off, the
 * catalog's state picks the body: a skeleton while loading, the bot hand-off when closed, a retry
 * state on failure, or the plan list. The plan list shows a category picker above selectable plan
 * cards, and PlansBar summarises the selection with a continue button. CheckoutBar maps the
 * checkout action to one buy button, and both bars share StoreBarSurface.
 */
package com.veldario.vpn.ui.store

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow

import com.veldario.vpn.core.store.StoreCatalog
import com.veldario.vpn.core.store.StoreCategory
import com.veldario.vpn.core.store.StorePlan
import com.veldario.vpn.ui.copy.AppCopy
import com.veldario.vpn.ui.copy.Copy
import com.veldario.vpn.ui.copy.HxFormat
import com.veldario.vpn.ui.copy.currentLanguage
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.BankCard
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxButton
import com.veldario.vpn.ui.design.HxCard
import com.veldario.vpn.ui.design.HxEmptyState
import com.veldario.vpn.ui.design.HxErrorState
import com.veldario.vpn.ui.design.HxIcons
import com.veldario.vpn.ui.design.HxLevel
import com.veldario.vpn.ui.design.HxScreen
import com.veldario.vpn.ui.design.HxSegmented
import com.veldario.vpn.ui.design.HxShapes
import com.veldario.vpn.ui.design.HxSize
import com.veldario.vpn.ui.design.HxSkeleton
import com.veldario.vpn.ui.design.HxSpace
import com.veldario.vpn.ui.design.HxStateAction
import com.veldario.vpn.ui.design.HxTag
import com.veldario.vpn.ui.design.LocalHxShowBack
import com.veldario.vpn.ui.design.Wallet
import com.veldario.vpn.ui.design.hxSelectedState
import com.veldario.vpn.ui.design.hxSurface

@Composable
fun StoreScreen(state: StoreUiState, actions: StoreActions, modifier: Modifier = Modifier) {
    // This is null in every catalog state except Ready, so the wallet header and checkout can only
    // appear once the catalog has loaded.
    val catalog = (state.catalog as? CatalogUi.Ready)?.catalog
    // This is null when no plan is selected or the catalog isn't ready, and also when the
    // catalog's plan lookup returns null for the id.
    val picked = state.selectedPlanId?.let { catalog?.plan(it) }
    // All three conditions must hold, so a Checkout step with no selection or no catalog falls
    // back to the plan list. This flag is what makes the later non-null assertions on catalog and
    // picked hold.
    val checkout = state.step == StoreStep.Checkout && catalog != null && picked != null

    // The back button is also shown while the checkout step is open.
    CompositionLocalProvider(LocalHxShowBack provides (LocalHxShowBack.current || checkout)) {
        // The renewal title is used only inside checkout; the plain store title is shown whenever
        // checkout is off, even while renewing.
        HxScreen(
            title = (if (checkout) if (state.renewing) StoreCopy.renewTitle else StoreCopy.checkoutTitle
            else StoreCopy.storeTitle).text(),
            testTag = "screen_store",
            modifier = modifier,
            actions = {
                catalog?.let(::walletBalanceOf)?.let { balance ->
                    WalletHeader(balance)
                }
            },
            onBack = actions.onBack,
            backLabel = AppCopy.back.text(),
            bottomBar = when {
                // The outer braces are the when branch and the inner braces are the bar composable
                // itself. A null result means the screen gets no bottom bar.
                checkout -> {
                    {
                        // The assertions cannot fail here because this branch runs only when
                        // checkout is true.
                        CheckoutBar(
                            checkoutOf(catalog!!, picked!!, state.method, state.linked, state.link, state.placing),
                            actions,
                        )
                    }
                }
                // Loading also gets the plans bar, with a null catalog passed to storeBar. Closed
                // and Failed catalogs get no bottom bar.
                state.catalog is CatalogUi.Ready || state.catalog == CatalogUi.Loading -> {
                    { PlansBar(storeBar(catalog, state.selectedPlanId), actions.onContinue) }
                }
                else -> null
            },
        ) {
            when (val c = state.catalog) {
                // While loading, placeholders stand in for both the category picker and the plan
                // cards.
                CatalogUi.Loading -> PlansSkeleton()

                // Buying is pointed at the Telegram bot instead.
                CatalogUi.Closed -> {
                    // The bot handle is run through HxFormat.ltr before it goes into the sentence.
                    HxEmptyState(
                        title = StoreCopy.closedTitle.text(),
                        message = StoreCopy.closedSentence
                            .with("bot" to HxFormat.ltr(state.botHandle))
                            .text(),
                        icon = HxIcons.telegram,
                        primary = HxStateAction(
                            label = StoreCopy.buyInBot.text(),
                            onClick = actions.onBuyInBot,
                            testTag = "store_buy_in_bot",
                            icon = HxIcons.telegram,
                        ),
                    )
                }

                is CatalogUi.Failed -> {
                    // The message comes from the failure's own issue, so each kind of failure can
                    // show its own text.
                    HxErrorState(
                        title = StoreCopy.loadFailed.text(),
                        message = c.issue.words().text(),
                        primary = HxStateAction(
                            label = AppCopy.retry.text(),
                            onClick = actions.onRetry,
                            testTag = "store_retry",
                            icon = HxIcons.refresh,
                        ),
                    )
                }

                is CatalogUi.Ready -> {
                    // The assertion on picked holds for the same reason as in the bottom bar:
                    // checkout is true only when picked is non-null.
                    if (checkout) StoreCheckout(state, c.catalog, picked!!, actions)
                    else Plans(state, c.catalog, actions)
                }
            }
        }
    }
}

// The whole reading is exposed to accessibility as a single description.
@Composable
private fun WalletHeader(balance: Long) {
    // The spoken description and the visible text both come from priceCopy(balance), so the two
    // stay in step.
    val description = StoreCopy.walletHeader.with("amount" to priceCopy(balance)).text()
    // Capped to half the content width.
    Row(
        modifier = Modifier
            .padding(horizontal = HxSpace.md)
            .widthIn(max = HxSize.contentMaxWidth / 2)
            .clearAndSetSemantics { contentDescription = description },
        horizontalArrangement = Arrangement.spacedBy(HxSpace.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // There is no description here because the row's semantics were replaced as a whole.
        Icon(
            imageVector = HxIcons.Wallet,
            contentDescription = null,
            modifier = Modifier.size(HxSize.iconMedium),
            tint = Hx.colors.accentText,
        )
        // One line with an ellipsis keeps a long balance inside the capped header width.
        Text(
            text = priceCopy(balance).text(),
            style = Hx.type.label,
            color = Hx.colors.textStrong,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
        )
    }
}

@Composable
private fun Plans(state: StoreUiState, catalog: StoreCatalog, actions: StoreActions) {
    // The language is read once and then passed to every resolve call in the picker labels.
    val lang = currentLanguage
    // Categories with no plans are left out of the picker entirely.
    val categories = catalog.categories.filter { it.plans.isNotEmpty() }
    // When no active category can be resolved, the composable returns early and shows nothing, not
    // even the renew line.
    val active = activeCategory(catalog, state.category, state.selectedPlanId)
        ?: return

    // The renew line sits above the picker, so it stays visible whichever category is chosen.
    if (state.renewing) RenewLine(state.renewName)

    // The category picker only appears when there is more than one category.
    if (categories.size > 1) {
        // Selection is reported back by slug, not by the category object.
        HxSegmented(
            options = categories, selected = active,
            onSelect = { actions.onCategory(it.slug) },
            label = { categoryName(it).resolve(lang) },
            testTag = "store_categories",
            optionTestTag = { "store_category_${it.slug}" },
        )
    }

    // selectableGroup lets accessibility treat the plan cards as one set of choices.
    Column(
        modifier = Modifier.fillMaxWidth().selectableGroup(),
        verticalArrangement = Arrangement.spacedBy(HxSpace.stack),
    ) {
        // A card is marked selected when its id equals state.selectedPlanId. Clicking a card
        // reports only its id.
        active.plans.forEach { plan ->
            PlanRow(plan, plan.id == state.selectedPlanId) { actions.onPlan(plan.id) }
        }
    }
}

/** Each language falls back to the other when its own title is blank. */
fun categoryName(category: StoreCategory): Copy =
    Copy(category.titleFa.ifBlank { category.titleEn }, category.titleEn.ifBlank { category.titleFa })

/** Names the purchase as a renewal, with the item's name when it is known. */
@Composable
fun RenewLine(name: Copy?) {
    // The line falls back to the generic sentence when the name is null.
    val say = name?.let { StoreCopy.renewingName.with("name" to it) } ?: StoreCopy.renewingChosen
    Row(
        modifier = Modifier.padding(horizontal = HxSpace.xs),
        horizontalArrangement = Arrangement.spacedBy(HxSpace.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = HxIcons.renew,
            contentDescription = null,
            modifier = Modifier.size(HxSize.iconMedium),
            tint = Hx.colors.accentText,
        )
        // The weight lets long text wrap in the space left after the icon instead of pushing it
        // aside.
        Text(say.text(), style = Hx.type.bodyStrong, color = Hx.colors.text, modifier = Modifier.weight(1f))
    }
}

/**
 * This just delegates to planSummary.
 */
fun planFacts(plan: StorePlan): Copy = planSummary(plan)

@Composable
private fun PlanRow(plan: StorePlan, selected: Boolean, onClick: () -> Unit) {
    val colors = Hx.colors
    val lang = currentLanguage
    // A badge that resolves to blank text is treated as no badge, so no empty tag is drawn.
    val badge = planBadge(plan)?.resolve(lang)?.takeIf { it.isNotBlank() }
    // A selected card is raised one level higher and gets the accent border, the selected
    // semantics and hxSelectedState.
    HxCard(
        modifier = Modifier
            .fillMaxWidth()
            // The border is backed by the selected semantics below.
            .chosen(selected)
            .semantics { this.selected = selected }
            .hxSelectedState(selected, lang),
        level = if (selected) HxLevel.Highest else HxLevel.Raised,
        onClick = onClick,
        testTag = "store_plan_${plan.id}",
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(HxSpace.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(HxSpace.xxs),
            ) {
                Text(
                    text = planSize(plan).resolve(lang),
                    style = Hx.type.headline,
                    color = if (selected) colors.accentText else colors.textStrong,
                )
                // Blank meta text is skipped, so a plan without it shows only its size.
                val meta = planMeta(plan).resolve(lang).takeIf { it.isNotBlank() }
                if (meta != null) {
                    Text(meta, style = Hx.type.bodySmall, color = colors.textMuted)
                }
                if (badge != null) {
                    HxTag(badge, Modifier.padding(top = HxSpace.xs), gold = true)
                }
            }
            // The price sits at the trailing end, outside the weighted column, so it never wraps
            // under the text.
            Text(priceCopy(plan.price).text(), style = Hx.type.title, color = colors.textStrong)
        }
    }
}

@Composable
private fun PlansSkeleton() {
    // This control-height placeholder stands in for the category picker.
    HxSkeleton(Modifier.fillMaxWidth().height(HxSize.buttonMedium), shape = HxShapes.control)
    // Three card placeholders stand in for the plan rows.
    repeat(3) {
        HxSkeleton(
            Modifier.fillMaxWidth().height(HxSize.rowTall + HxSpace.xxl),
            shape = HxShapes.card,
        )
    }
}

// Shared surface for the bottom bars: clears the navigation bar, applies the
// gutter and centres content within the maximum content width.
@Composable
fun StoreBarSurface(
    content: @Composable () -> Unit,
) {
    // The outer column fills the width and draws the raised sheet. Because it centres
    // horizontally, the capped inner column stays centred on wide screens.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .hxSurface(level = HxLevel.High, shape = HxShapes.sheetTop)
            .navigationBarsPadding()
            .padding(horizontal = HxSpace.gutter, vertical = HxSpace.md),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The content is capped at the content width and aligned to the start, so bar content
        // lines up with the screen body.
        Column(
            modifier = Modifier.widthIn(max = HxSize.contentMaxWidth).fillMaxWidth(),
            horizontalAlignment = Alignment.Start,
        ) {
            content()
        }
    }
}

@Composable
private fun PlansBar(bar: StoreBar, onContinue: () -> Unit) {
    val colors = Hx.colors
    val lang = currentLanguage
    StoreBarSurface {
        Row(
            horizontalArrangement = Arrangement.spacedBy(HxSpace.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A polite live region announces summary changes without interrupting.
            Column(
                modifier = Modifier.weight(1f).semantics { liveRegion = LiveRegionMode.Polite },
            ) {
                // With no summary, only the hint is shown. The total appears only when there is
                // both a summary and a non-null total.
                val summary = bar.summary
                if (summary == null) {
                    Text(
                        StoreCopy.barHint.text(),
                        style = Hx.type.body,
                        color = colors.textMuted,
                        modifier = Modifier.padding(vertical = HxSpace.sm),
                    )
                } else {
                    Text(summary.resolve(lang), style = Hx.type.bodyStrong, color = colors.textStrong)
                    bar.total?.let { total ->
                        Text(priceCopy(total).text(), style = Hx.type.title, color = colors.accentText)
                    }
                }
            }
            // The minimum width keeps the button from shrinking when the summary text is long.
            // Whether it can be pressed comes from the bar.
            HxButton(
                StoreCopy.continueAction.text(),
                onContinue,
                Modifier.widthIn(min = HxSize.heroTouch + HxSpace.huge),
                enabled = bar.enabled,
                testTag = "store_continue",
            )
        }
    }
}

@Composable
private fun CheckoutBar(checkout: Checkout, actions: StoreActions) {
    // Both linking actions get their own label and handler. Every other action buys, and the label
    // depends on the payment method.
    val (label, onClick) = when (checkout.action) {
        CheckoutAction.LinkAndPay -> StoreCopy.linkAndPay to actions.onLink
        CheckoutAction.ReopenBot -> StoreCopy.linkReopen to actions.onReopenBot
        else -> {
            // Any method other than "wallet" gets the card label, including an empty or unknown
            // one.
            val label = if (checkout.method == "wallet") StoreCopy.payWallet else StoreCopy.payCard
            label to actions.onBuy
        }
    }
    // The icon follows the same split: the Telegram icon for the linking actions, and the wallet
    // or card icon otherwise.
    val icon = when (checkout.action) {
        CheckoutAction.LinkAndPay, CheckoutAction.ReopenBot -> HxIcons.telegram
        else -> if (checkout.method == "wallet") HxIcons.Wallet else HxIcons.BankCard
    }
    StoreBarSurface {
        // One button and one test tag cover every action. The checkout's busy flag shows the
        // loading state on it.
        HxButton(
            label.text(), onClick,
            modifier = Modifier.fillMaxWidth(),
            enabled = checkout.enabled,
            loading = checkout.busy,
            leadingIcon = icon,
            testTag = "store_buy",
        )
    }
}

/** Draws the accent selection border around the card when [selected]. */
@Composable
fun Modifier.chosen(selected: Boolean): Modifier = if (selected) {
    // The else branch returns the receiver unchanged, so an unselected card keeps the rest of its
    // modifier chain as is.
    border(HxSize.selectionBorder, Hx.colors.accent, HxShapes.card)
} else this
