/*
 * Builds the gift sheet from a GiftSheetState and reports taps through the GiftSheetActions
 * callbacks. GiftSheet wraps GiftSheetBody in HxBottomSheet, which sends dismissal to
 * actions.onDismiss. The body picks a layout from the variant in state.gift: Offer, Failed and
 * Claiming share one layout, while Done, Used and Hidden each get their own. The Done and Used
 * buttons pass their callback to the close function from LocalHxSheetClose. The claim and
 * reopen-bot callbacks are called directly.
 */
package com.veldario.vpn.ui.store

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import com.veldario.vpn.ui.copy.AppCopy
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxBottomSheet
import com.veldario.vpn.ui.design.HxButton
import com.veldario.vpn.ui.design.HxButtonSize
import com.veldario.vpn.ui.design.HxButtonStyle
import com.veldario.vpn.ui.design.HxIconWell
import com.veldario.vpn.ui.design.HxIcons
import com.veldario.vpn.ui.design.HxSpace
import com.veldario.vpn.ui.design.LocalHxSheetClose

/**
 * The bottom sheet for a gift of data and days. While the gift can still be claimed it links
 * Telegram if needed and offers the claim; once claimed it confirms the gift and can point to
 * the plans; a used gift shows why it can no longer be claimed.
 */
@Composable
fun GiftSheet(state: GiftSheetState, actions: GiftSheetActions) {
    HxBottomSheet(onDismiss = actions.onDismiss, testTag = "sheet_gift") {
        GiftSheetBody(state, actions)
    }
}

@Composable
fun GiftSheetBody(state: GiftSheetState, actions: GiftSheetActions) {
    val colors = Hx.colors
    // The Done and Used buttons call this with the action to run, such as
    // close(actions.onConnect). The plain close button passes an empty lambda instead.
    val close = LocalHxSheetClose.current
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(HxSpace.md),
    ) {
        when (val gift = state.gift) {
            is GiftUi.Offer, is GiftUi.Failed, is GiftUi.Claiming -> {
                // All three variants carry dataGb and days. The else arm is only there because
                // when must be exhaustive over gift's declared type, and it cannot be reached
                // inside this branch.
                val (dataGb, days) = when (gift) {
                    is GiftUi.Offer -> gift.dataGb to gift.days
                    is GiftUi.Failed -> gift.dataGb to gift.days
                    is GiftUi.Claiming -> gift.dataGb to gift.days
                    else -> 10 to 10
                }
                Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(HxSpace.sm), horizontalAlignment = Alignment.CenterHorizontally) {
                    HxIconWell(icon = HxIcons.gift, tint = colors.gold, background = colors.goldSoft)
                    StoreHead(text(giftTitle(dataGb, days)), text(StoreCopy.giftSentence))
                }
                // The link row shows only while Telegram is not yet linked, and it renders the
                // current link state and bot handle.
                if (!state.linked) LinkLine(state.link, state.botHandle)
                // Failed keeps the offer layout and adds its issue below the heading, so the same
                // claim button serves as the retry.
                if (gift is GiftUi.Failed) IssueLine(gift.issue, modifier = Modifier.align(Alignment.CenterHorizontally))
                // While waiting for the Telegram confirmation, the button reopens the bot instead of claiming.
                val waitingForBot = !state.linked && state.link is LinkUi.Waiting
                // Claiming takes priority, so its label shows whatever the link state is. When
                // unlinked with link Waiting, the label is linkReopen. When linked, it is
                // giftClaim. When unlinked in any other link state, it is giftLinkAndClaim, and
                // that tap still goes to onClaim.
                val label = when {
                    gift is GiftUi.Claiming -> StoreCopy.giftClaiming
                    waitingForBot -> StoreCopy.linkReopen
                    state.linked -> StoreCopy.giftClaim
                    else -> StoreCopy.giftLinkAndClaim
                }
                // The button shows loading during a claim, or while unlinked with the link
                // Requesting. It is disabled only during Claiming. The icon and test tag switch
                // between the gift and Telegram forms depending on state.linked.
                HxButton(
                    text = text(label),
                    onClick = if (waitingForBot) actions.onReopenBot else actions.onClaim,
                    modifier = Modifier.fillMaxWidth(),
                    loading = gift is GiftUi.Claiming || (!state.linked && state.link == LinkUi.Requesting),
                    enabled = gift !is GiftUi.Claiming,
                    leadingIcon = if (state.linked) HxIcons.gift else HxIcons.telegram,
                    testTag = if (state.linked) "store_gift_claim" else "store_link_action",
                )
            }
            is GiftUi.Done -> {
                Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(HxSpace.sm), horizontalAlignment = Alignment.CenterHorizontally) {
                    HxIconWell(icon = HxIcons.gift, tint = colors.gold, background = colors.goldSoft)
                    // The "gb" and "days" placeholders in the sentence are filled from the gift's
                    // dataGb and days.
                    StoreHead(text(StoreCopy.giftDoneTitle), text(StoreCopy.giftDoneSentence.with("gb" to gift.dataGb, "days" to gift.days)))
                }
                HxButton(
                    text = text(StoreCopy.connect),
                    onClick = { close(actions.onConnect) },
                    modifier = Modifier.fillMaxWidth(),
                    leadingIcon = HxIcons.connect,
                    testTag = "store_gift_connect",
                )
                // The price hint and the plans button appear only when cheapestPrice is non-null.
                // Otherwise the Done layout ends with the connect button.
                gift.cheapestPrice?.let { price ->
                    Text(
                        text = text(StoreCopy.giftPlansFrom.with("price" to priceCopy(price))),
                        style = Hx.type.bodySmall,
                        color = colors.textMuted,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth().padding(top = HxSpace.xs),
                    )
                    HxButton(
                        text = text(StoreCopy.promoAction),
                        onClick = { close(actions.onSeePlans) },
                        modifier = Modifier.fillMaxWidth(),
                        style = HxButtonStyle.Tonal,
                        size = HxButtonSize.Medium,
                        testTag = "store_gift_plans",
                    )
                }
            }
            is GiftUi.Used -> {
                Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(HxSpace.sm), horizontalAlignment = Alignment.CenterHorizontally) {
                    HxIconWell(icon = HxIcons.gift, tint = colors.textMuted, background = colors.surface2)
                    // Used shows a muted icon, and its heading comes from the reason via
                    // giftUsedWords, with no sentence beneath it.
                    StoreHead(text(giftUsedWords(gift.reason)), null)
                }
                // The empty lambda means this button closes the sheet and runs no other action.
                HxButton(text = text(AppCopy.close), onClick = { close {} }, modifier = Modifier.fillMaxWidth(), style = HxButtonStyle.Tonal, size = HxButtonSize.Medium)
            }
            // Hidden adds nothing, so the column stays empty.
            GiftUi.Hidden -> Unit
        }
    }
}
