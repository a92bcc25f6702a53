package com.veldario.vpn.ui.store

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign

import com.veldario.vpn.ui.copy.AppLanguage
import com.veldario.vpn.ui.copy.Copy
import com.veldario.vpn.ui.copy.HxFormat
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxButton
import com.veldario.vpn.ui.design.HxButtonSize
import com.veldario.vpn.ui.design.HxButtonStyle
import com.veldario.vpn.ui.design.HxIconWell
import com.veldario.vpn.ui.design.HxIcons
import com.veldario.vpn.ui.design.HxSpace
import com.veldario.vpn.ui.design.HxStatusPill
import com.veldario.vpn.ui.design.HxTone
import com.veldario.vpn.ui.design.HxToneCard

/** Price line wording with the operator amount. Non-composable. */
fun priceCopy(amount: Long) = StoreCopy.price.with("amount" to amount)

/**
 * Trusted words for a [StoreIssue]. The backend's own localized pair
 * is preferred when both halves are present. Otherwise the intent's
 * canned words. Non-composable.
 */
@Suppress("LongMethod")
fun StoreIssue.words(): Copy {
    val fa = messageFa?.trim().orEmpty()
    val en = messageEn?.trim().orEmpty()
    // Both halves must be non-blank after trimming; if either is missing the canned words are
    // used, so one language never shows an empty line.
    if (fa.isNotEmpty() && en.isNotEmpty()) return Copy(fa, en)
    // No else branch, so adding a StoreProblem fails to compile until it is mapped here.
    return when (problem) {
        StoreProblem.Offline -> StoreCopy.offline
        StoreProblem.RateLimited -> StoreCopy.rateLimited
        StoreProblem.Server -> StoreCopy.server
        StoreProblem.Insufficient -> StoreCopy.insufficient
        StoreProblem.ImportFailed -> StoreCopy.importFailed
        StoreProblem.PairExpired -> StoreCopy.linkExpired
        StoreProblem.ReceiptUnreadable -> StoreCopy.receiptUnreadable
        StoreProblem.Preparing -> StoreCopy.giftPreparing
    }
}

/** The reason a trial was refused. */
fun giftUsedWords(reason: String): Copy = when (reason) {
    "cap_reached" -> StoreCopy.giftCapReached
    "account_used" -> StoreCopy.giftUsedAccount
    "account_too_new" -> StoreCopy.giftAccountTooNew
    else -> StoreCopy.giftUsedDevice
}

/** Trial title wording with the operator numbers. Non-composable. */
fun giftTitle(dataGb: Int, days: Int) =
    StoreCopy.giftTitle.with("gb" to dataGb, "days" to days)

/**
 * A card number's digits in groups of four, shown left-to-right
 * regardless of language. Falls back to the trimmed input when it
 * holds no digits. Non-composable.
 */
fun groupedCard(number: String): String {
    val digits = number.filter { it.isDigit() }
    // Example: "4111-1111 1111 1111" becomes "4111 1111 1111 1111", and 18 digits end with a group
    // of two. With no digits the joined string is blank, so the trimmed input is shown as is.
    val grouped = digits.chunked(4).joinToString(" ").ifBlank { number.trim() }
    return HxFormat.ltr(grouped)
}

/** "12:34" as shown on a pending receipt card. Non-composable. */
fun countdown(seconds: Long, language: AppLanguage): String {
    // Negative input shows "0:00" instead of a minus sign.
    val s = seconds.coerceAtLeast(0)
    // Minutes are not capped: 754 gives "12:34", 65 gives "1:05", 3600 gives "60:00".
    val text = "${s / 60}:${(s % 60).toString().padStart(2, '0')}"
    // Digits are localized first, then the whole string is wrapped so the minutes stay left of the
    // colon in either direction.
    return HxFormat.ltr(HxFormat.digits(text, language))
}

/** The calm alert line for a [StoreIssue]. */
@Composable
fun IssueLine(issue: StoreIssue, modifier: Modifier = Modifier) {
    HxStatusPill(
        text = text(issue.words()),
        tone = HxTone.Alert,
        icon = HxIcons.warning,
        modifier = modifier,
        testTag = "store_issue",
    )
}

/**
 * The gift offer card with its claim button. When not `linked`, the
 * button offers to link and claim instead.
 */
@Composable
fun GiftOfferCard(
    dataGb: Int,
    days: Int,
    busy: Boolean,
    onClaim: () -> Unit,
    modifier: Modifier = Modifier,
    linked: Boolean = true,
) {
    HxToneCard(tone = HxTone.Working, modifier = modifier.fillMaxWidth(), testTag = "store_gift_card") {
        Row(
            horizontalArrangement = Arrangement.spacedBy(HxSpace.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            HxIconWell(
                icon = HxIcons.gift,
                background = Hx.colors.goldSoft,
                tint = Hx.colors.gold,
            )
            // The weight gives the text column the width left after the icon well, so long titles
            // wrap instead of pushing the well out.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = text(giftTitle(dataGb, days)),
                    color = Hx.colors.textStrong,
                    style = Hx.type.title,
                    modifier = Modifier.semantics { heading() },
                )
                Text(
                    text = text(StoreCopy.giftSentence),
                    color = Hx.colors.textMuted,
                    style = Hx.type.bodySmall,
                )
            }
        }
        // The button is disabled while busy, and the icon follows the link state, not the busy
        // state.
        HxButton(
            text = text(
                when {
                    // Busy is checked first, so the claiming label shows whether or not the
                    // account is linked.
                    busy -> StoreCopy.giftClaiming
                    linked -> StoreCopy.giftClaim
                    else -> StoreCopy.giftLinkAndClaim
                },
            ),
            onClick = onClaim,
            modifier = Modifier.fillMaxWidth().padding(top = HxSpace.md),
            style = HxButtonStyle.Tonal,
            size = HxButtonSize.Medium,
            enabled = !busy,
            loading = busy,
            leadingIcon = if (linked) HxIcons.gift else HxIcons.telegram,
            testTag = "store_gift_claim",
        )
    }
}

/**
 * The store screens' head: a centered title with an optional calm
 * sentence under it. No shape, no fill.
 */
@Composable
fun StoreHead(
    title: String,
    sentence: String?,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(HxSpace.xs),
    ) {
        Text(
            text = title,
            color = Hx.colors.textStrong,
            style = Hx.type.headline,
            textAlign = TextAlign.Center,
            modifier = Modifier.semantics { heading() },
        )
        // A null or whitespace sentence adds no second Text, so no spacing gap appears under the
        // title.
        if (!sentence.isNullOrBlank()) {
            Text(
                text = sentence,
                color = Hx.colors.textMuted,
                style = Hx.type.body,
                textAlign = TextAlign.Center,
            )
        }
    }
}
