/*
 * Stores boundedSeenIds' result for the current subscription-alert notified set (null when unset),
 * the live alert IDs and normalized ID.
 */
package com.veldario.vpn.core.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.markSubscriptionAlertNotified(
    liveAlertIds: Set<String>?,
    normalized: String,
) {
    this[DataStoreLocalAppPreferences.SUBSCRIPTION_ALERT_NOTIFIED_IDS] =
        boundedSeenIds(this[DataStoreLocalAppPreferences.SUBSCRIPTION_ALERT_NOTIFIED_IDS], liveAlertIds, normalized)
}
