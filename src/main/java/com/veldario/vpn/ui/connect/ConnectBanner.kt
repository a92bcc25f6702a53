package com.veldario.vpn.ui.connect

import androidx.compose.runtime.Immutable
import com.veldario.vpn.ui.design.HxTone
import com.veldario.vpn.ui.model.ServiceSummary
import com.veldario.vpn.ui.model.UpdateUi

/**
 * Single call-out for the connect screen.
 *
 * Each banner has a `tone` and a `key` that identifies it.
 */
@Immutable
sealed interface ConnectBanner {
    val tone: HxTone
    /**
     * Every type's key starts with its own prefix or fixed text, so keys from different types
     * never match.
     */
    val key: String

    data class Expired(val service: ServiceSummary) : ConnectBanner {
        override val tone = HxTone.Alert
        /**
         * The "expired:" and "soon:" prefixes give an expired banner and an expiring-soon banner
         * for the same subscription different keys.
         */
        override val key = "expired:${service.subscriptionId}"
    }

    data class ExpiringSoon(val service: ServiceSummary) : ConnectBanner {
        override val tone = HxTone.Caution
        override val key = "soon:${service.subscriptionId}"
    }

    data class Update(val update: UpdateUi) : ConnectBanner {
        override val tone = HxTone.Working
        // Keyed by versionLabel so each version gets its own key.
        override val key = "update:${update.versionLabel}"
    }

    data class PanelOffline(val message: String) : ConnectBanner {
        override val tone = HxTone.Caution
        /**
         * The key ignores message, so a changed message keeps the same key.
         */
        override val key = "panel-offline"
    }

    data object FasterRoute : ConnectBanner {
        override val tone = HxTone.Working
        override val key = "faster-route"
    }

    /** Announcement banner. [tone] is always Idle. */
    data class Announcement(
        val id: String,
        val title: String,
        val detail: String,
        val ctaLabel: String?,
        val ctaUrl: String?,
    ) : ConnectBanner {
        override val tone = HxTone.Idle
        override val key = "announce:$id"
    }

    /** Shown when notifications are turned off. */
    data object NotificationsOff : ConnectBanner {
        override val tone = HxTone.Idle
        override val key = "notifications-off"
    }

    /** Purchase promo. [ended] gives Alert tone, otherwise [strong] gives
     *  Caution and a quiet promo stays Idle. */
    data class BuyPromo(
        val subscriptionId: String,
        val strong: Boolean,
        val ended: Boolean,
        val cheapestPrice: Long?,
    ) : ConnectBanner {
        override val tone = when {
            ended -> HxTone.Alert
            strong -> HxTone.Caution
            else -> HxTone.Idle
        }

        // Strong and quiet promos for the same subscription use distinct keys.
        override val key = if (strong) "buy-strong:$subscriptionId" else "buy:$subscriptionId"
    }

    data class GiftOffer(val dataGb: Int, val days: Int) : ConnectBanner {
        override val tone = HxTone.Working
        /**
         * The key ignores dataGb and days, so offers of different sizes share one key.
         */
        override val key = "gift-offer"
    }

    /** Ad banner. [id] is the row id; [key] is built from [adId]. */
    data class Ad(
        val id: String,
        val adId: String,
        val title: String,
        val text: String,
        val imageUrl: String?,
        val ctaLabel: String?,
        val ctaUrl: String?,
    ) : ConnectBanner {
        override val tone = HxTone.Idle
        /**
         * Two ads with different id but the same adId get the same key.
         */
        override val key = "ad:$adId"
    }
}
