/*
 * Carries the outcome of an action on one subscription, decoded from JSON, optionally with the
 * subscription's new state.
 */
package com.veldario.vpn.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ServiceActionResult(
    @SerialName("subscription_id") val subscriptionId: String,
    val action: String,
    val status: String,
    val message: String,
    @SerialName("updated_subscription") val updatedSubscription: Subscription? = null
) {
    /**
     * Prints presence flags instead of the action, status and message text, and passes the
     * identifier through safeDebugIdentifier.
     */
    override fun toString(): String =
        "ServiceActionResult(subscriptionId=${subscriptionId.safeDebugIdentifier()}, actionPresent=${action.isNotBlank()}, statusPresent=${status.isNotBlank()}, messagePresent=${message.isNotBlank()}, updatedSubscriptionPresent=${updatedSubscription != null})"
}
