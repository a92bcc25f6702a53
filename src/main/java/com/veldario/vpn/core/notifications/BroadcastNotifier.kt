package com.veldario.vpn.core.notifications

import com.veldario.vpn.core.model.VeldarioNotification
import com.veldario.vpn.platform.Context
import com.veldario.vpn.platform.DesktopNotifier

/**
 * Local broadcast toasts / notifications. Posts an OS notification through [DesktopNotifier]
 * for each broadcast the user hasn't seen yet.
 *
 * Field semantics from the panel's `VeldarioNotification` model:
 *  - [VeldarioNotification.id]       — dedup key; remember seen ids, never double-post.
 *  - [VeldarioNotification.kind]     — bucketed into a category, which picks the [DesktopNotifier.Kind].
 *  - [VeldarioNotification.title]    — the headline.
 *  - [VeldarioNotification.detail]   — the single-line body (may be blank → fall back to title).
 *  - [VeldarioNotification.ctaUrl]   — optional https:// or tg:// link; when present, tapping the
 *                                       notification opens it via [DesktopNotifier.openUri].
 *
 * [ensureBroadcastChannel] is a no-op.
 */
object BroadcastNotifier {

    /** Pre-categories build's shared channel. */
    private const val LEGACY_CHANNEL_ID = "veldario_broadcasts_v1"

    /** Channel id of the category a raw `kind` string maps to. */
    internal fun categoryChannelIdFor(kind: String): String = channelFor(kind).channelId

    /**
     * In-app broadcast categories, each with its channel id and [DesktopNotifier.Kind].
     *
     * [channelFor] buckets a raw `kind` string (trimmed, lowercased, `-` → `_`) into one of
     * these. Unknown kinds default to [ANNOUNCE].
     */
    private enum class BroadcastCategory(val channelId: String, val kind: DesktopNotifier.Kind) {
        /**
         * post reads only kind, and channelId is read only through categoryChannelIdFor.
         */
        SERVICE("veldario_cat_service_v1", DesktopNotifier.Kind.Service),
        ANNOUNCE("veldario_cat_announce_v1", DesktopNotifier.Kind.Announcement),
        CONNECTION("veldario_cat_connection_v1", DesktopNotifier.Kind.Connection),
        PROMO("veldario_cat_promo_v1", DesktopNotifier.Kind.Promo),
        UPDATE("veldario_cat_update_v1", DesktopNotifier.Kind.Update),
    }

    /**
     * Matching uses the normalized string, so " App-Update " becomes "app_update" and maps to
     * UPDATE. "vpn" goes to SERVICE, not CONNECTION, and empty or unknown kinds fall back to
     * ANNOUNCE.
     */
    private fun channelFor(kind: String): BroadcastCategory =
        when (kind.trim().lowercase().replace('-', '_')) {
            "wallet", "payment", "ledger", "invoice", "receipt",
            "auth", "account", "session", "vpn",
            "subscription", "referral", "reseller",
            "support", "ticket",
            "service" -> BroadcastCategory.SERVICE
            "connection", "network", "tunnel", "outage" -> BroadcastCategory.CONNECTION
            "sale", "promo", "offer", "discount" -> BroadcastCategory.PROMO
            "update", "release", "app_update" -> BroadcastCategory.UPDATE
            else -> BroadcastCategory.ANNOUNCE
        }

    /** No-op; there is no channel state to set up here. */
    fun ensureBroadcastChannel(context: Context) {
    }

    /**
     * Fire an OS notification for this broadcast. Returns false if the title is blank; otherwise
     * the result of [DesktopNotifier.post].
     *
     * `id` is namespaced (`broadcast:<id>`) so it stays apart from other notification ids.
     */
    fun post(
        context: Context,
        notification: VeldarioNotification,
    ): Boolean {
        // A blank title returns false before anything is posted, so a toast never appears without
        // a headline.
        val headline = notification.title.takeIf { it.isNotBlank() } ?: return false
        // The body is never blank: an empty detail repeats the headline.
        val body = notification.detail.takeIf { it.isNotBlank() } ?: headline
        val category = channelFor(notification.kind)
        // Only https:// and tg:// links (case-insensitive) are kept as the CTA; anything else is
        // dropped and the notification still shows without a link.
        val cta = notification.ctaUrl?.trim()?.takeIf { url ->
            url.startsWith("https://", ignoreCase = true) ||
                url.startsWith("tg://", ignoreCase = true)
        }
        // The same broadcast id always gives the same toast id, and the notifier's result is
        // returned unchanged.
        return DesktopNotifier.post(
            DesktopNotifier.Toast(
                key = "broadcast:${notification.id}",
                kind = category.kind,
                title = headline,
                body = body,
            ) {
                // Tap raises the app first, then opens the CTA if there is one.
                DesktopNotifier.openApp?.invoke()
                // cta is fixed when post runs. If openApp or openUri is null, that step is skipped
                // without error.
                if (cta != null) DesktopNotifier.openUri?.invoke(cta)
            },
        )
    }

    /**
     * Given a freshly-fetched broadcast list and the set of ids already shown, return the
     * broadcasts with a non-blank id that isn't in [seen], in fetched order.
     *
     * Pure on purpose — no notifier calls here.
     */
    fun newBroadcastIds(
        fetched: List<VeldarioNotification>,
        seen: Set<String>,
    ): List<VeldarioNotification> = fetched.filter { it.id.isNotBlank() && it.id !in seen }
}
