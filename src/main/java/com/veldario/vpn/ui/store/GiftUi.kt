package com.veldario.vpn.ui.store

import androidx.compose.runtime.Immutable

/** The gift promo card's state. */
@Immutable sealed interface GiftUi {
	/** nothing to show. */
	data object Hidden : GiftUi
	/** the promo is on offer. */
	data class Offer(val dataGb: Int, val days: Int) : GiftUi
	/** the claim is in flight. */
	data class Claiming(val dataGb: Int, val days: Int) : GiftUi
	/** the claim went through; cheapestPrice is the cheapest plan's price, when known. */
	data class Done(val dataGb: Int, val days: Int, val cheapestPrice: Long?) : GiftUi
	/** the promo can't be claimed, with the reason why. */
	data class Used(val reason: String) : GiftUi
	/** the claim didn't go through. */
	data class Failed(val dataGb: Int, val days: Int, val issue: StoreIssue) : GiftUi
}
