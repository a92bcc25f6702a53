/*
 * Holds compile-time string constants naming store screen elements; every value begins with
 * "store_" and no two values are equal, so each tag points to one element.
 */
package com.veldario.vpn.ui.store

/** Tags for the store screen's elements, defined once. */
object StoreTags {
    /**
     * The link tags share the "store_link_" stem, as the gift tags below share "store_gift_".
     */
    const val LinkCard = "store_link_card"
    const val LinkAction = "store_link_action"
    const val LinkReopen = "store_link_reopen"
    const val GiftCard = "store_gift_card"
    const val GiftClaim = "store_gift_claim"
    const val GiftConnect = "store_gift_connect"
    const val GiftPlans = "store_gift_plans"
    /**
     * Unlike the fixed tags, this value ends in an underscore, marking it as a prefix rather than
     * a whole tag.
     */
    const val Plan = "store_plan_"
    const val MethodCard = "store_method_card"
    const val MethodWallet = "store_method_wallet"
    const val Buy = "store_buy"
    const val BuyInBot = "store_buy_in_bot"
    const val Retry = "store_retry"
    const val Issue = "store_issue"
    const val CardNumber = "store_card_number"
    const val CopyCard = "store_copy_card"
    const val Countdown = "store_countdown"
    const val SendReceipt = "store_send_receipt"
    const val CancelOrder = "store_cancel_order"
    const val Connect = "store_connect"
    const val AddAgain = "store_add_again"
    const val NewOrder = "store_new_order"
    const val Review = "store_review"
    const val Continue = "store_continue"
    const val Categories = "store_categories"
    /**
     * Also ends in an underscore, so it is a prefix like Plan.
     */
    const val Category = "store_category_"
    const val Summary = "store_summary"
    const val WalletShort = "store_wallet_short"
    const val CopyAmount = "store_copy_amount"
    const val Amount = "store_amount"
    const val Progress = "store_progress"
    const val OrderSummary = "store_order_summary"
}
