/*
 * Defines fixed test-tag strings for the subscriptions screen. Constants cover the screen-wide
 * controls and the QR sheet, and functions build per-card tags by adding a card id to a prefix.
 */
package com.veldario.vpn.ui.account

/** Стабильные test-теги экрана «Мои подписки». */
object SubscriptionsTags {
    const val Add = "subscriptions_add"
    const val AddBottom = "subscriptions_add_bottom"
    const val RefreshAll = "subscriptions_refresh_all"
    const val Summary = "subscriptions_summary"
    const val Loading = "subscriptions_loading"
    const val Retry = "subscriptions_retry"

    const val QrSheet = "subscriptions_qr_sheet"
    const val QrImage = "subscriptions_qr_image"
    const val SaveQr = "subscriptions_qr_save"
    const val CopyLink = "subscriptions_copy_link"
    const val ShareLink = "subscriptions_share_link"

    /**
     * Each builder adds the id unchanged, so card("42") gives "subscriptions_card_42", and two
     * cards with the same id get the same tag.
     */
    fun card(id: String) = "subscriptions_card_$id"
    fun refresh(id: String) = "subscriptions_refresh_$id"
    fun renew(id: String) = "subscriptions_renew_$id"
    fun use(id: String) = "subscriptions_use_$id"
    fun qr(id: String) = "subscriptions_qr_$id"

    fun remove(id: String) = "subscriptions_remove_$id"
}
