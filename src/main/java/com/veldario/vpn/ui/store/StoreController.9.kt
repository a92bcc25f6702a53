package com.veldario.vpn.ui.store

import androidx.compose.runtime.Stable
import com.veldario.vpn.brand.AppBrand
import com.veldario.vpn.core.bugreport.BugReportLinks
import com.veldario.vpn.core.store.GiftInfo
import com.veldario.vpn.core.store.PendingOrder
import com.veldario.vpn.core.store.StoreOrder
import com.veldario.vpn.core.store.StoreResult
import com.veldario.vpn.core.store.StoreVaultState
import com.veldario.vpn.core.store.StoredOrder
import java.time.Instant

@Stable
class StoreController(
	private val brand: AppBrand
) {
	interface Host {
		val tunnelReady: Boolean

		val tunnelBusy: Boolean

		val save: SaveChecks

		val prefs: Preferences

		val hasProfiles: Boolean

		val onConnect: () -> Unit

		val onOpenSubscriptions: () -> Unit

		fun onMessage(text: String?)

		fun openWeb(webLink: String)

		fun copy(text: String)

		fun tell(messageId: Int)

		fun bugEvent(tag: String, detail: String)
	}

	companion object {
		/**
		* Maps a failed store reply to the issue shown to the user: rate limiting first,
		* then an insufficient wallet, else a generic server problem.
		*/
		fun issueOf(reply: StoreResult.Failed): StoreIssue =
			when {
				// Status 429 is checked before any code, so a 429 that carries
				// "insufficient_wallet" is still reported as rate limited.
				reply.status == 429 || reply.code == "rate_limited" ->
					StoreIssue(StoreProblem.RateLimited, reply.messageFa, reply.messageEn)
				reply.code == "insufficient_wallet" ->
					StoreIssue(StoreProblem.Insufficient, reply.messageFa, reply.messageEn)
				else -> StoreIssue(StoreProblem.Server, reply.messageFa, reply.messageEn)
			}

		/**
		* Build the pairing bot link: a server value is honoured only when it is a link to the
		* `{brand.botUsername}` bot that carries a `start=` parameter. Otherwise the brand bot link
		* for a well-formed code is used, or the plain brand bot link.
		*/
		fun pairBotUrl(serverUrl: String?, code: String, brand: AppBrand): String {
			val trusted = serverUrl?.trim()?.takeIf { isBrandBotLink(it, brand) }
			// A brand link without "start=" is not used as is; it falls through to the link built
			// from the code.
			if (trusted != null && trusted.contains("start=")) return trusted
			// The code must be 4 to 64 letters, digits, underscores or hyphens: "ab12" gives the
			// "apppair_ab12" start value, while "ab" or a code with a space gets the plain bot
			// link.
			return if (code.matches(Regex("^[A-Za-z0-9_-]{4,64}$"))) {
				brand.botWebUri("apppair_$code")
			} else {
				// A null link from the brand becomes an empty string, so callers always get a
				// String.
				brand.botWebUri()
			}.orEmpty()
		}

		/**
		* The trust rule for honouring a server-returned Telegram bot link, in one place:
		* it must pass [BugReportLinks.safeBotLink] AND its path's first segment must be the
		* brand bot, case-insensitively. Anything else is free text, not a link this app will open.
		*/
		fun isBrandBotLink(link: String, brand: AppBrand): Boolean =
			BugReportLinks.safeBotLink(link) != null &&
				link.substringAfter("://").substringAfter('/').substringBefore('?').trim('/')
					.equals(brand.botUsername, ignoreCase = true)

		/** Prefer the app form of a Telegram link when one can be built; else the web link itself. */
		fun telegramAppUri(webLink: String): String =
			BugReportLinks.openPair(webLink)?.first ?: webLink

		/** Parse an ISO-8601 store timestamp to epoch ms, or null when absent/unparseable. */
		fun parseInstant(value: String?): Long? {
			// Null, empty or whitespace-only input returns null without trying to parse.
			val text = value?.trim()?.takeIf { it.isNotEmpty() } ?: return null
			// A parse failure yields null instead of throwing, so a malformed timestamp never
			// breaks the caller.
			return runCatching { Instant.parse(text).toEpochMilli() }.getOrNull()
		}

		/**
		* Find this order's own card by the key echoed on the order. When no order carries the key,
		* fall back to a key-less order that no stored card already matches: same plan, a watched
		* status, and created within 15 minutes of [now]. A missing or unparseable time does not
		* disqualify; a parseable time outside the window does.
		*/
		fun adoptable(
			recent: List<StoreOrder>,
			pending: PendingOrder,
			known: List<StoredOrder>,
			now: Long
		): StoreOrder? =
			recent.firstOrNull { it.clientOrderKey == pending.key && it.orderId.isNotBlank() }
				?: recent.firstOrNull { order ->
					order.orderId.isNotBlank() &&
						order.clientOrderKey == null &&
						order.plan?.id == pending.planId &&
						known.none { it.matches(order.orderId) } &&
						order.status in setOf("awaiting_payment", "review", "delivered") &&
						parseInstant(order.createdAt)?.let { now - it in -15 * 60_000L..15 * 60_000L } != false
				}

		/** "You cannot claim right now" from a gift_used reason. */
		private val USED_CODES = setOf("already_claimed", "not_new_customer")

		/**
		* How a gift answer shapes the gift card. A claim in progress or finished keeps
		* the current card; only a known used reason shows the used card.
		*/
		fun giftUiOf(
			info: GiftInfo,
			previous: GiftUi = GiftUi.Hidden
		): GiftUi = when {
			// An in-flight or finished claim is never replaced by a refresh.
			previous is GiftUi.Claiming || previous is GiftUi.Done -> previous
			// Checked before eligibility, so a disabled gift stays hidden even when the answer
			// says eligible.
			!info.enabled -> GiftUi.Hidden
			info.eligible -> GiftUi.Offer(dataGb = info.dataGb, days = info.days)
			// The reason is non-null here because null is not in USED_CODES, so the non-null
			// assertion cannot throw.
			info.reason in USED_CODES -> GiftUi.Used(info.reason!!)
			else -> GiftUi.Hidden // unknown reason: never invent an offer
		}

		/** The server accepted the order but has not provisioned it yet. */
		private fun StoreResult<*>.isProvisioningPending(): Boolean =
			this is StoreResult.Failed &&
				(code == "provisioning_pending" || status == 503 && code == null)

		/**
		* A failure where the server may well have processed the request but the answer was
		* lost: offline, a timeout, a server error, or no status and no code.
		*/
		private fun StoreResult<*>.isUnclear(): Boolean =
			this is StoreResult.Offline ||
				this is StoreResult.Failed &&
				(status == 408 || status >= 500 || (status == 0 && code == null))
	}

	/** Store an order, keeping the title, subscription link, import flag and aliases already known for it. */
	private fun keep(o: StoreOrder, s: StoreVaultState): StoreVaultState {
		// The old record is read before writing, so the replacement can inherit what the new order
		// lacks.
		val old = s.storedOf(o.orderId)
		// Id and status always come from the new order; the import flag and aliases always come
		// from the old record.
		return s.withOrder(
			StoredOrder(
				orderId = o.orderId,
				status = o.status,
				title = o.plan?.titleFa?.takeIf { it.isNotBlank() } ?: old?.title.orEmpty(),
				subscriptionUrl = o.subscriptionUrl ?: old?.subscriptionUrl,
				imported = old?.imported ?: false,
				aka = old?.aka ?: emptyList()
			)
		)
	}
}
