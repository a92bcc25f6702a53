package com.veldario.vpn.ui.account

/**
 * Click handler for a row in the second notifications section: opens [item] through [actions].
 */
internal class NotificationUnreadOpenAction(
    private val actions: NotificationsActions,
    private val item: NotificationItem,
) : () -> Unit {
    /**
     * Reads the id from the item captured at construction, not a current lookup.
     */
    override fun invoke() = actions.onOpen(item.id)
}
