/*
 * Turns each Preferences snapshot into a single Boolean notice flag for downstream collectors.
 */
package com.veldario.vpn.core.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SiteRulesOffNoticeCollector<T>(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Comparing with true makes a missing key, which reads as null, emit false.
        val out = value[DataStoreLocalAppPreferences.SITE_RULES_OFF_NOTICE] == true
        downstream.emit(out)
    }
}
