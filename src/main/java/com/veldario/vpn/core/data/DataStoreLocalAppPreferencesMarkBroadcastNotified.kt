/*
 * Replaces the stored broadcast notified IDs with boundedSeenIds' result from the stored set, live
 * feed IDs and normalized ID.
 */
package com.veldario.vpn.core.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.markBroadcastNotified(
    liveFeedIds: Set<String>?,
    normalized: String,
) {
    this[DataStoreLocalAppPreferences.BROADCAST_NOTIFIED_IDS] =
        boundedSeenIds(this[DataStoreLocalAppPreferences.BROADCAST_NOTIFIED_IDS], liveFeedIds, normalized)
}
