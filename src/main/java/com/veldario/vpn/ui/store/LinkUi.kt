package com.veldario.vpn.ui.store

import androidx.compose.runtime.Immutable

/** The state of linking this device's account through a bot. */
@Immutable sealed interface LinkUi {
	/** not linked yet. */
	data object Unlinked : LinkUi

	/** a link code is being requested. */
	data object Requesting : LinkUi

	/** the code and bot link are in hand until expiresAtMillis. */
	data class Waiting(val code: String, val botUrl: String, val expiresAtMillis: Long) : LinkUi

	/** the account is linked. */
	data object Linked : LinkUi

	/** the link attempt failed. */
	data class Failed(val issue: StoreIssue) : LinkUi
}
