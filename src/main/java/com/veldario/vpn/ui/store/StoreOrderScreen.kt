package com.veldario.vpn.ui.store

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextDirection

import com.veldario.vpn.core.store.StoreOrder
import com.veldario.vpn.core.store.StorePay
import com.veldario.vpn.ui.copy.AppCopy
import com.veldario.vpn.ui.copy.Copy
import com.veldario.vpn.ui.copy.HxDates
import com.veldario.vpn.ui.copy.HxFormat
import com.veldario.vpn.ui.copy.currentLanguage
import com.veldario.vpn.ui.copy.currentTimeZone
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxButtonSize
import com.veldario.vpn.ui.design.HxButtonStyle
import com.veldario.vpn.ui.design.HxButton
import com.veldario.vpn.ui.design.HxCard
import com.veldario.vpn.ui.design.HxIcons
import com.veldario.vpn.ui.design.HxScreen
import com.veldario.vpn.ui.design.HxShapes
import com.veldario.vpn.ui.design.HxSize
import com.veldario.vpn.ui.design.HxSkeleton
import com.veldario.vpn.ui.design.HxSpace
import com.veldario.vpn.ui.design.HxStateAction
import com.veldario.vpn.ui.design.HxStateBlock
import com.veldario.vpn.ui.design.HxStatusPill
import com.veldario.vpn.ui.design.HxTone
import com.veldario.vpn.ui.design.payment

/** Server notes render at most this many characters. */
private const val NOTES_MAX = 1500

/** Order detail and payment instructions, projected entirely from [state].
 *
 *  While the order awaits payment the countdown pill rides in the top bar and the payment
 *  leg is shown; other statuses show their state block and the order summary. */
@Composable
fun StoreOrderScreen(
    state: StoreOrderUiState,
    actions: StoreOrderActions,
    modifier: Modifier = Modifier,
) {
    val ui = state.order
    val status = ui?.order?.status
    // The status is null while the order loads, so the title is orderTitle and no countdown shows
    // during the skeleton.
    val awaiting = status == "awaiting_payment"
    HxScreen(
        title = text(if (awaiting) StoreCopy.cardPageTitle else StoreCopy.orderTitle),
        onBack = actions.onBack,
        testTag = "screen_store_order",
        modifier = modifier,
        backLabel = text(AppCopy.back),
        actions = {
            if (awaiting && state.secondsLeft != null) {
                // A null secondsLeft shows no pill, even while awaiting payment.
                CountdownPill(state.secondsLeft)
            }
        },
    ) {
        if (ui == null) {
            HxSkeleton(Modifier.fillMaxWidth().height(HxSize.buttonSmall), shape = HxShapes.chip)
            repeat(2) {
                HxSkeleton(
                    Modifier.fillMaxWidth().height(HxSize.rowTall + HxSpace.huge),
                    shape = HxShapes.card,
                )
            }
            // This returns before the status branches and the issue line, so only skeletons show
            // until the order arrives.
            return@HxScreen
        }
        val order = ui.order
        val lang = currentLanguage

        // Statuses are compared as literal strings. Anything other than the four named here lands
        // in the cancelled/expired branch.
        when (order.status) {
            "review" -> {
                OrderProgress(step = 2)
                HxStateBlock(
                    title = text(StoreCopy.reviewTitle),
                    message = text(StoreCopy.reviewSentence),
                    tone = HxTone.Working,
                    icon = HxIcons.timer,
                    testTag = "store_review",
                )
                OrderSummary(ui)
            }

            "rejected" -> {
                OrderProgress(step = 2, failed = true)
                // With no reason in either language, the sentence names the bot handle, kept
                // left-to-right.
                val reason = reasonOf(order)?.resolve(lang)
                    ?: text(StoreCopy.rejectedNoReason.with("bot" to HxFormat.ltr(state.botHandle)))
                HxStateBlock(
                    title = text(StoreCopy.rejectedTitle),
                    message = reason,
                    tone = HxTone.Alert,
                    icon = HxIcons.error,
                    primary = HxStateAction(
                        text(StoreCopy.newOrder),
                        actions.onNewOrder,
                        "store_new_order",
                        HxIcons.payment,
                    ),
                )
                OrderSummary(ui)
            }

            "delivered" -> {
                Delivered(ui, actions)
            }

            "awaiting_payment" -> {
                AwaitingPayment(ui, state.secondsLeft, actions)
            }

            else -> {
                // cancelled / expired
                OrderProgress(step = 1, failed = true)
                HxStateBlock(
                    title = text(
                        if (order.status == "cancelled") StoreCopy.cancelledTitle
                        else StoreCopy.expiredTitle,
                    ),
                    message = text(StoreCopy.orderAgain),
                    icon = HxIcons.timer,
                    primary = HxStateAction(
                        text(StoreCopy.newOrder),
                        actions.onNewOrder,
                        "store_new_order",
                        HxIcons.payment,
                    ),
                )
                // The summary follows the state block in every branch except awaiting payment,
                // which shows the payment leg instead.
                OrderSummary(ui)
            }
        }

        // The issue line sits below the state; the payment leg shows its own.
        if (!awaiting && ui.issue != null) {
            IssueLine(ui.issue, Modifier.align(Alignment.CenterHorizontally))
        }
    }
}

/** Time left to pay; screen readers hear the full sentence instead of the bare digits. */
@Composable
private fun CountdownPill(secondsLeft: Long) {
    val lang = currentLanguage
    // Zero and negative values both read as closed.
    val closed = secondsLeft <= 0
    val time = countdown(secondsLeft, lang)
    val words = text(
        if (closed) StoreCopy.windowClosed else StoreCopy.payWithin.with("time" to time),
    )
    HxStatusPill(
        text = if (closed) text(StoreCopy.windowClosed) else time,
        tone = if (closed) HxTone.Alert else HxTone.Caution,
        icon = HxIcons.timer,
        modifier = Modifier
            .padding(horizontal = HxSpace.md)
            .clearAndSetSemantics { contentDescription = words },
        testTag = "store_countdown",
    )
}

/** The payment leg: the exact amount, the card to pay to, the admin's notes when they add
 *  something (see [serverNotes]), then the receipt and cancel actions. */
@Composable
private fun AwaitingPayment(
    ui: OrderUi,
    secondsLeft: Long?,
    actions: StoreOrderActions,
) {
    // Keep the payment details out of screenshots while this screen is shown.
    SecureWhileShown()
    val colors = Hx.colors
    val lang = currentLanguage
    val order = ui.order
    val pay = order.pay
    // Once the window has closed the receipt can no longer be sent.
    val closed = secondsLeft != null && secondsLeft <= 0

    OrderProgress(step = 1)

    // --- Exact amount ---
    HxCard(Modifier.fillMaxWidth()) {
        Text(
            text(StoreCopy.exactAmount),
            color = colors.textMuted,
            style = Hx.type.caption,
        )
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(HxSpace.sm),
        ) {
            // weight(1f) gives the text the remaining width, so the copy button keeps its size.
            Text(
                text(priceCopy(order.amount)),
                color = colors.textStrong,
                style = Hx.type.headline,
                modifier = Modifier.weight(1f).testTag("store_amount"),
            )
            CopyIconButton(
                label = text(StoreCopy.copyAmount),
                onCopy = actions.onCopyAmount,
                testTag = "store_copy_amount",
            )
        }
    }

    // --- Card number ---
    val cardNumber = pay?.cardNumber?.takeIf { it.isNotBlank() }
    // A blank card number hides this card. The notes card then carries its own heading.
    if (pay != null && cardNumber != null) {
        HxCard(Modifier.fillMaxWidth()) {
            Text(
                cardLabel(pay).resolve(lang),
                color = colors.textMuted,
                style = Hx.type.caption,
            )
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(HxSpace.sm),
            ) {
                // The grouped number is forced left-to-right so its digit groups keep their order
                // in a right-to-left layout.
                Text(
                    groupedCard(cardNumber),
                    color = colors.accentText,
                    style = Hx.type.titleLarge.copy(textDirection = TextDirection.Ltr),
                    modifier = Modifier.weight(1f).testTag("store_card_number"),
                )
                CopyIconButton(
                    label = text(StoreCopy.copyCard),
                    onCopy = actions.onCopyCard,
                    testTag = "store_copy_card",
                )
            }
        }
    }

    // --- Free notes from the admin; [serverNotes] drops the ones that repeat what is shown above ---
    serverNotes(pay)?.let { notes ->
        HxCard(Modifier.fillMaxWidth()) {
            if (cardNumber == null) {
                // Without a card number the note carries its own heading.
                Text(
                    text(StoreCopy.toCard),
                    color = colors.textMuted,
                    style = Hx.type.caption,
                )
            }
            Text(
                notes,
                color = colors.text,
                style = Hx.type.bodySmall.copy(textDirection = TextDirection.Content),
            )
        }
    }

    // --- Payment note ---
    Text(
        text(StoreCopy.payNote),
        color = colors.textMuted,
        style = Hx.type.bodySmall,
        modifier = Modifier.padding(horizontal = HxSpace.xs),
    )

    ui.issue?.let { IssueLine(it) }

    // --- Send receipt ---
    HxButton(
        text = text(StoreCopy.sendReceipt),
        onClick = actions.onSendReceipt,
        leadingIcon = HxIcons.gallery,
        enabled = !ui.uploading && !closed,
        loading = ui.uploading,
        modifier = Modifier.fillMaxWidth().padding(top = HxSpace.xs),
        testTag = "store_send_receipt",
    )

    // Cancel is disabled while a receipt uploads. Unlike Send receipt, it stays enabled after the
    // window closes.
    HxButton(
        text = text(StoreCopy.cancelOrder),
        onClick = actions.onCancel,
        style = HxButtonStyle.Ghost,
        size = HxButtonSize.Medium,
        loading = ui.cancelling,
        enabled = !ui.cancelling && !ui.uploading,
        modifier = Modifier.fillMaxWidth(),
        testTag = "store_cancel_order",
    )
}

/** The delivered leg: import progress or result, with Connect once imported and
 *  Add again when the import did not succeed. */
@Composable
private fun Delivered(
    ui: OrderUi,
    actions: StoreOrderActions,
) {
    val lang = currentLanguage
    val plan = ui.order.plan

    // importing is checked first, so it wins even if imported is also set.
    val details = when {
        ui.importing -> text(StoreCopy.importing)
        // An imported order without a plan falls back to the review sentence.
        ui.imported -> plan?.let { planSummary(it).resolve(lang) } ?: text(StoreCopy.reviewSentence)
        else -> text(StoreCopy.importFailed)
    }

    // A failed import still reaches step 3, just without success.
    OrderProgress(step = 3, done = ui.imported)
    // Changes to the import outcome are announced politely.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .semantics { liveRegion = LiveRegionMode.Polite },
    ) {
        HxStateBlock(
            title = text(StoreCopy.deliveredTitle),
            message = details,
            tone = HxTone.Verified,
            icon = HxIcons.checkCircle,
            primary = when {
                // The action follows the same precedence as details, so Connect appears only once
                // imported.
                ui.imported -> HxStateAction(
                    text(StoreCopy.connect),
                    actions.onConnect,
                    testTag = "store_connect",
                    icon = HxIcons.connect,
                )

                // The import is in flight.
                ui.importing -> null

                else -> HxStateAction(
                    text(StoreCopy.addAgain),
                    actions.onAddAgain,
                    testTag = "store_add_again",
                    icon = HxIcons.refresh,
                )
            },
        )
    }
    OrderSummary(ui)
}

/** The local record of the order: plan, price, method, when. */
@Composable
private fun OrderSummary(ui: OrderUi) {
    val colors = Hx.colors
    val lang = currentLanguage
    val zone = currentTimeZone
    val order = ui.order

    val rows = buildList<Pair<Copy, String>> {
        order.plan?.let { add(StoreCopy.summaryPlan to planSummary(it).resolve(lang)) }
        // A zero or negative amount omits the price row.
        if (order.amount > 0) add(StoreCopy.summaryPrice to priceCopy(order.amount).resolve(lang))
        methodOf(ui)?.let { add(StoreCopy.summaryMethod to it.resolve(lang)) }
        // An unparseable createdAt drops the time row instead of failing the screen.
        StoreController.parseInstant(order.createdAt)?.let {
            add(StoreCopy.summaryTime to HxDates.dateTime(it, lang, zone))
        }
    }
    // The card is omitted entirely when none of the four rows apply.
    if (rows.isEmpty()) return

    HxCard(Modifier.fillMaxWidth(), testTag = "store_order_summary") {
        Column(verticalArrangement = Arrangement.spacedBy(HxSpace.sm)) {
            for ((label, value) in rows) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(HxSpace.md),
                ) {
                    Text(
                        text(label),
                        color = colors.textMuted,
                        style = Hx.type.bodySmall,
                        modifier = Modifier.weight(1f),
                    )
                    Text(value, color = colors.textStrong, style = Hx.type.bodyStrong)
                }
            }
        }
    }
}

/** How the order was paid, when known; an order with card details counts as a card payment. */
fun methodOf(ui: OrderUi): Copy? {
    // An explicit method always wins. Only when it is null does the presence of pay imply a card
    // payment. Unknown method strings give null, and the summary drops the method row.
    return when (ui.method ?: if (ui.order.pay != null) "card" else null) {
        "card" -> StoreCopy.methodCard
        "wallet" -> StoreCopy.methodWallet
        else -> null
    }
}

/** "To card" followed by the holder and the bank, when present. */
fun cardLabel(pay: StorePay): Copy {
    // Assembled from copies so each segment keeps its own direction.
    var parts = StoreCopy.toCard
    val holderName = pay.cardHolder?.trim()
    if (!holderName.isNullOrEmpty()) {
        // A holder or bank that is missing or only whitespace is skipped, so the label can be
        // toCard alone.
        parts += Copy.same(isolate(holderName))
    }
    val bankName = pay.bank?.trim()
    if (!bankName.isNullOrEmpty()) {
        parts += StoreCopy.bank.with("name" to isolate(bankName))
    }
    return parts
}

/** Wraps [text] in FSI/PDI so it keeps its own direction inside surrounding text. */
fun isolate(text: String): String =
    "\u2068$text\u2069"

/** The admin's free-text Farsi note, trimmed and length-capped; null when it only repeats
 *  what the screen already shows. */
fun serverNotes(pay: StorePay?): String? {
    // A null pay, or a note that is blank or whitespace only, returns null, so an empty notes card
    // is never drawn.
    val raw = pay?.instructionsFa?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    // Same wording as the generic note rendered below the cards.
    if (raw == StoreCopy.payNote.fa) return null
    // The amount-and-receipt sentence repeats the structured fields when a card number is shown.
    val hasCard = !pay?.cardNumber.isNullOrBlank()
    // All three conditions must hold: a card number is shown, the note starts with the first
    // fragment, and it contains the second fragment anywhere. A note that matches only one
    // fragment still renders.
    if (hasCard && raw.startsWith("\u0645\u0628\u0644\u063a") && raw.contains("\u0631\u0633\u06cc\u062f")) {
        return null
    }
    // take counts UTF-16 chars, so a 2,000-char note renders its first 1,500.
    return raw.take(NOTES_MAX)
}

/** The order's rejection reason in both languages, each falling back to the other;
 *  null when neither is given. */
fun reasonOf(order: StoreOrder): Copy? {
    val fa = order.reasonFa?.trim().orEmpty()
    val en = order.reasonEn?.trim().orEmpty()

    // Whitespace-only reasons count as missing, so the rejected block falls back to the bot-handle
    // sentence.
    if (fa.isEmpty() && en.isEmpty()) return null
    // Each language falls back to the other. For example, reasonFa "x" with a blank reasonEn gives
    // Copy("x", "x").
    return Copy(fa.ifEmpty { en }, en.ifEmpty { fa })
}
