/*
 * Renders the wallet as one scrolling column of sections: balance, a renewal picker, invoices,
 * payments and the ledger. Each list section shows an empty-state line when its list is empty.
 * Data comes in through DashboardState and the instructionsById map, and taps go back through the
 * three callbacks. The only local state is which subscription the renewal picker has chosen. A
 * non-null accountBlocked message is shown at the top and disables invoice creation and receipt
 * upload, while card details can still be fetched and copied. A second composable shows a Telegram
 * notice whose single action calls onBack.
 */
package com.veldario.vpn.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.veldario.vpn.core.model.DashboardState
import com.veldario.vpn.core.model.Payment
import com.veldario.vpn.core.model.PaymentInstructions
import com.veldario.vpn.core.model.Subscription
import com.veldario.vpn.platform.Clipboard
import com.veldario.vpn.ui.components.serviceNameLabel
import com.veldario.vpn.ui.copy.AppLanguage
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxButton
import com.veldario.vpn.ui.design.HxButtonSize
import com.veldario.vpn.ui.design.HxButtonStyle
import com.veldario.vpn.ui.design.HxCard
import com.veldario.vpn.ui.design.HxSectionHeader
import com.veldario.vpn.ui.design.HxSpace
import com.veldario.vpn.ui.design.HxStatusDot

/**
 * The wallet: balance, renewal invoice for a chosen service, invoices, payments (card details,
 * receipt upload) and the wallet history.
 */
@Composable
fun WalletScreen(
    state: DashboardState,
    instructionsById: Map<String, PaymentInstructions>,
    accountBlocked: String?,
    languageTag: String,
    modifier: Modifier = Modifier,
    renewSubscriptionId: String? = null,
    onCreateInvoice: (Subscription) -> Unit,
    onRequestReceipt: (Payment) -> Unit,
    onFetchInstructions: (Payment) -> Unit,
) {
    // The resolved language is used by the copy objects, while the label helpers receive the raw
    // languageTag instead.
    val language = AppLanguage.fromTag(languageTag)
    // The pick starts at the service the renewal was opened for.
    var chosenId by remember(renewSubscriptionId) { mutableStateOf(renewSubscriptionId) }
    // The choice is resolved from the current list and chosenId on every composition; a null
    // result hides both the choice label and the create-invoice button.
    val chosen = walletSelectedRenewalSubscription(state.subscriptions, chosenId)
    // verticalScroll comes before padding, so the padding sits inside the scrolled content and
    // scrolls with it.
    Column(
        modifier = modifier
            .verticalScroll(rememberScrollState())
            .padding(HxSpace.lg)
            .testTag(WalletTags.Content),
        verticalArrangement = Arrangement.spacedBy(HxSpace.md),
    ) {
        // The block message is drawn as plain alert-coloured text, and the same non-null value
        // disables the two account actions further down.
        accountBlocked?.let {
            Text(it, color = Hx.colors.alert, style = Hx.type.body, modifier = Modifier.testTag(WalletTags.Blocked))
        }
        HxCard(Modifier.fillMaxWidth(), testTag = WalletTags.Balance) {
            Text(WalletCopy.balance.resolve(language), color = Hx.colors.textMuted, style = Hx.type.caption)
            // The balance is formatted by walletMoney with the resolved language.
            Text(walletMoney(state.user.walletBalance, language), color = Hx.colors.textStrong, style = Hx.type.title)
        }

        HxSectionHeader(WalletCopy.renewChoose.resolve(language))
        HxCard(Modifier.fillMaxWidth(), testTag = WalletTags.Renew) {
            if (state.subscriptions.isEmpty()) {
                Text(WalletCopy.noService.resolve(language), color = Hx.colors.textMuted, modifier = Modifier.testTag(WalletTags.RenewEmpty))
            }
            // Tapping a row only changes chosenId; nothing is sent until the create-invoice button
            // is pressed.
            state.subscriptions.forEach { subscription ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clickable { chosenId = subscription.id }
                        .padding(vertical = HxSpace.xs)
                        .testTag(WalletTags.renewOption(subscription.id)),
                    horizontalArrangement = Arrangement.spacedBy(HxSpace.sm),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The row whose id matches the resolved choice gets the Verified tone, and
                    // every other row gets Idle.
                    HxStatusDot(if (subscription.id == chosen?.id) com.veldario.vpn.ui.design.HxTone.Verified else com.veldario.vpn.ui.design.HxTone.Idle)
                    Text(serviceNameLabel(subscription), color = Hx.colors.text, style = Hx.type.body)
                }
            }
            if (chosen != null) {
                Text(
                    walletRenewalChoiceLabel(chosen, languageTag),
                    color = Hx.colors.textMuted,
                    style = Hx.type.caption,
                    modifier = Modifier.testTag(WalletTags.RenewChoice),
                )
                // Disabled while the account is blocked; the click passes the chosen subscription
                // from this composition to onCreateInvoice.
                HxButton(
                    text = WalletCopy.createInvoice.resolve(language),
                    onClick = { onCreateInvoice(chosen) },
                    modifier = Modifier.fillMaxWidth().padding(top = HxSpace.sm),
                    size = HxButtonSize.Small,
                    enabled = accountBlocked == null,
                    testTag = WalletTags.CreateInvoice,
                )
            }
        }

        HxSectionHeader(WalletCopy.invoices.resolve(language))
        Column(Modifier.testTag(WalletTags.Invoices), verticalArrangement = Arrangement.spacedBy(HxSpace.xs)) {
            if (state.invoices.isEmpty()) {
                Text(WalletCopy.invoicesEmpty.resolve(language), color = Hx.colors.textMuted, modifier = Modifier.testTag(WalletTags.InvoicesEmpty))
            }
            // Invoice rows are plain text, each tagged with its invoice id.
            state.invoices.forEach { invoice ->
                Text(
                    invoiceRowLabel(invoice, languageTag),
                    color = Hx.colors.text,
                    style = Hx.type.body,
                    modifier = Modifier.testTag(WalletTags.invoice(invoice.id)),
                )
            }
        }

        HxSectionHeader(WalletCopy.payments.resolve(language))
        if (state.payments.isEmpty()) {
            Text(WalletCopy.paymentsEmpty.resolve(language), color = Hx.colors.textMuted, modifier = Modifier.testTag(WalletTags.PaymentsEmpty))
        }
        // Each payment gets its own card, holding a label, a review line, card details or a fetch
        // button, and an optional receipt upload.
        state.payments.forEach { payment ->
            HxCard(Modifier.fillMaxWidth(), testTag = WalletTags.payment(payment.id)) {
                Text(paymentRowLabel(payment, languageTag), color = Hx.colors.textStrong, style = Hx.type.body)
                Text(
                    walletReviewLine(payment).resolve(language),
                    color = Hx.colors.textMuted,
                    style = Hx.type.caption,
                    modifier = Modifier.testTag(WalletTags.review(payment.id)),
                )
                // Card details appear only once instructions for this payment id are in the map;
                // until then, a button asks the caller to fetch them.
                val instructions = instructionsById[payment.id]
                if (instructions == null) {
                    HxButton(
                        text = WalletCopy.getCard.resolve(language),
                        onClick = { onFetchInstructions(payment) },
                        modifier = Modifier.padding(top = HxSpace.sm),
                        style = HxButtonStyle.Tonal,
                        size = HxButtonSize.Small,
                        testTag = WalletTags.instructions(payment.id),
                    )
                } else {
                    Column(Modifier.padding(top = HxSpace.sm).testTag(WalletTags.card(payment.id))) {
                        Text(paymentCardDestinationLabel(instructions, languageTag), color = Hx.colors.text, style = Hx.type.body)
                        Text(paymentCardHolderLabel(instructions, languageTag), color = Hx.colors.textMuted, style = Hx.type.caption)
                    }
                    // Copies the text built by paymentInstructionsClipboardText straight to the
                    // clipboard, rather than going through a callback.
                    HxButton(
                        text = WalletCopy.copyCard.resolve(language),
                        onClick = { Clipboard.writeText(paymentInstructionsClipboardText(instructions)) },
                        modifier = Modifier.padding(top = HxSpace.xs),
                        style = HxButtonStyle.Ghost,
                        size = HxButtonSize.Small,
                        testTag = WalletTags.copyCard(payment.id),
                    )
                }
                // Shown only when canUploadReceipt allows it for this payment. Like invoice
                // creation, it is disabled while the account is blocked, and its label comes from
                // receiptActionLabel.
                if (canUploadReceipt(payment)) {
                    HxButton(
                        text = receiptActionLabel(payment, languageTag),
                        onClick = { onRequestReceipt(payment) },
                        modifier = Modifier.padding(top = HxSpace.xs),
                        size = HxButtonSize.Small,
                        enabled = accountBlocked == null,
                        testTag = WalletTags.uploadReceipt(payment.id),
                    )
                }
            }
        }

        HxSectionHeader(WalletCopy.ledger.resolve(language))
        Column(Modifier.testTag(WalletTags.Ledger), verticalArrangement = Arrangement.spacedBy(HxSpace.xs)) {
            if (state.wallet.isEmpty()) {
                Text(WalletCopy.ledgerEmpty.resolve(language), color = Hx.colors.textMuted, modifier = Modifier.testTag(WalletTags.LedgerEmpty))
            }
            // Ledger entries are tagged by list position rather than by id; for example, the first
            // entry's tag is built from "0".
            state.wallet.forEachIndexed { index, entry ->
                Text(
                    walletLedgerEntryLabel(entry, languageTag),
                    color = Hx.colors.text,
                    style = Hx.type.body,
                    modifier = Modifier.testTag(WalletTags.ledger(index.toString())),
                )
            }
        }
    }
}

/** Shown instead of the wallet when in-app payment is off: renewals go through Telegram. */
@Composable
fun PaymentUnavailableScreen(
    languageTag: String,
    modifier: Modifier = Modifier,
    onBack: () -> Unit,
) {
    // The only action here is the Telegram button, which calls onBack and nothing else.
    val language = AppLanguage.fromTag(languageTag)
    Column(
        modifier = modifier.padding(HxSpace.lg).testTag(WalletTags.PaymentsDisabled),
        verticalArrangement = Arrangement.spacedBy(HxSpace.md),
    ) {
        Text(WalletCopy.telegramTitle.resolve(language), color = Hx.colors.textStrong, style = Hx.type.title)
        Text(WalletCopy.telegramSentence.resolve(language), color = Hx.colors.textMuted, style = Hx.type.body)
        HxButton(
            text = WalletCopy.telegramAction.resolve(language),
            onClick = onBack,
            testTag = WalletTags.RenewInTelegram,
        )
    }
}
