package com.veldario.vpn.ui.store

import androidx.compose.runtime.Immutable
import com.veldario.vpn.core.store.StoreOrder

/** The UI state of one store order. */
@Immutable data class OrderUi(
	val order: StoreOrder,
	/** an upload for this order is in flight. */
	val uploading: Boolean = false,
	/** the cancellation for this order is in flight. */
	val cancelling: Boolean = false,
	/** the order has been imported. */
	val imported: Boolean = false,
	/** the import for this order is in flight. */
	val importing: Boolean = false,
	/** the issue with this order, if any. */
	val issue: StoreIssue? = null,
	/** other ids this order is also known by. */
	val aka: Set<String> = emptySet(),
	/** the method the order uses, if any. */
	val method: String? = null,
) {
	/**
	 * An id matches when it is the order's own orderId or one of its aka ids; with aka empty, only
	 * orderId can match.
	 */
	fun matches(id: String): Boolean = order.orderId == id || id in aka
}
