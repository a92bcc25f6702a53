package com.veldario.vpn.ui.account

/**
 * Click handler for a row in the first notifications section: opens [item] through [actions].
 */
internal class NotificationOpenAction(
    private val actions: NotificationsActions,
    private val item: NotificationItem,
) : () -> Unit {
    /**
     * Reads the id from the item captured at construction, not a current lookup.
     */
    override fun invoke() = actions.onOpen(item.id)
}
