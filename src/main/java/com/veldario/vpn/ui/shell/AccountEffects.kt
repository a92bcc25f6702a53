package com.veldario.vpn.ui.shell

import com.veldario.vpn.core.data.LocalAppPreferences
import com.veldario.vpn.core.model.VeldarioNotification
import com.veldario.vpn.core.model.Subscription
import com.veldario.vpn.core.notifications.BroadcastNotifier
import com.veldario.vpn.core.notifications.SubscriptionAlertScheduler
import com.veldario.vpn.platform.Context

/**
 * Platform side effects used by the shell: scheduling subscription expiry
 * alerts and posting broadcast notifications. [android] builds the
 * production instance.
 */
class AccountEffects(
    /**
     * (Re)schedules alerts for the given subscriptions under the given tag,
     * using the alert keys and display names from [AlertGroups].
     */
    val scheduleAlerts: suspend (List<Subscription>, AlertGroups, String) -> Unit,
    /** Posts a broadcast notification; returns true when it was posted. */
    val postBroadcast: (VeldarioNotification) -> Boolean,
) {
    companion object {
        /**
         * Both effects capture the same context. The alert lambda also captures preferences,
         * passes the tag through unchanged, and splits the AlertGroups into the scheduler's keys
         * and names arguments. postBroadcast returns the notifier's result as is.
         */
        fun android(context: Context, preferences: LocalAppPreferences) = AccountEffects(
            scheduleAlerts = { subscriptions, groups, tag ->
                SubscriptionAlertScheduler.schedule(
                    context,
                    subscriptions,
                    preferences,
                    tag,
                    groupKeys = groups.keys,
                    groupNames = groups.names,
                )
            },
            postBroadcast = { notification -> BroadcastNotifier.post(context, notification) },
        )
    }
}
