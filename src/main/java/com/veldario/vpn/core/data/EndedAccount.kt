/*
 * Marks subscriptions as ended without deleting them. A panel refusal or used-up traffic moves a
 * subscription to Expired with a reason code in panelStatus, and restored moves it back to Active.
 */
package com.veldario.vpn.core.data

import androidx.compose.runtime.internal.StabilityInferred

import com.veldario.vpn.core.model.ServiceHealth
import com.veldario.vpn.core.model.Subscription
import com.veldario.vpn.core.model.SubscriptionStatus

/**
 * Детектор и применение «аккаунт окончен». Ничего не стирает: совпадение только переводит
 * подписку в [SubscriptionStatus.Expired] с явной причиной. Возврат в Active — через [restored].
 */
@StabilityInferred(parameters = 1)
internal object EndedAccount {
    /** Код причины отказа панели. */
    const val REFUSED = "refused"
    private val REFUSAL_CODES = setOf(403, 404, 410)

    /**
     * Both conditions must hold. For example, PanelRefused with status 500 is not a refusal, and
     * neither is a 404 with another reason.
     */
    fun isRefusal(error: SubscriptionImportException): Boolean =
        error.reason == SubscriptionImportErrorReason.PanelRefused &&
            error.httpStatus in REFUSAL_CODES

    fun refused(sub: Subscription): Subscription = sub.copy(
        status = SubscriptionStatus.Expired,
        panelStatus = PANEL_STATUS_REFUSED,
        health = ServiceHealth.NeedsAttention,
    )

    fun restored(sub: Subscription): Subscription = sub.copy(
        status = SubscriptionStatus.Active,
        panelStatus = "manual",
        health = ServiceHealth.Healthy,
    )

    fun byUsage(
        sub: Subscription,
    ): Subscription {
        // A subscription that is not Active is returned as is, so an already ended one keeps its
        // earlier panelStatus.
        if (sub.status != SubscriptionStatus.Active) return sub
        val limit = sub.trafficLimitBytes
        // A limit of zero or less means no cap. With limit 1000 and 1000 used, the subscription
        // ends, because reaching the limit exactly counts.
        if (limit > 0 && sub.trafficUsedBytes >= limit) {
            return sub.copy(
                status = SubscriptionStatus.Expired,
                panelStatus = PANEL_STATUS_DATA,
                health = ServiceHealth.NeedsAttention,
            )
        }
        return sub
    }

    /** Причина статуса при исчерпании трафика. */
    const val PANEL_STATUS_DATA = "ended_data"
    const val PANEL_STATUS_REFUSED = "ended_refused"
}
