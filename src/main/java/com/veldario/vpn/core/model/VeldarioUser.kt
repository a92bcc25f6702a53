/*
 * Serializable user record whose JSON keys map to snake_case names; its toString reports field
 * presence instead of most field values.
 */
package com.veldario.vpn.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * id and displayName have no defaults, so both must be in the input; any other missing key falls
 * back to null, zero balance, "fa" locale or not blocked.
 */
@Serializable
data class VeldarioUser(
    val id: String,
    @SerialName("telegram_id") val telegramId: String? = null,
    @SerialName("linked_email") val linkedEmail: String? = null,
    @SerialName("display_name") val displayName: String,
    @SerialName("wallet_balance") val walletBalance: Long = 0L,
    val locale: String = "fa",
    val blocked: Boolean = false,
    @SerialName("reseller_state") val resellerState: ResellerSummary? = null,
) {
    /**
     * Only walletBalance and blocked are printed as values; id goes through safeDebugIdentifier,
     * and the remaining fields appear as presence flags.
     */
    override fun toString(): String =
        "VeldarioUser(id=${safeDebugIdentifier(id)}, telegramIdPresent=${telegramId.isPresent()}, linkedEmailPresent=${linkedEmail.isPresent()}, displayNamePresent=${displayName.isNotBlank()}, walletBalance=$walletBalance, localePresent=${locale.isNotBlank()}, blocked=$blocked, resellerStatePresent=${resellerState != null})"
}
