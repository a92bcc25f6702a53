/*
 * Maps each preferences snapshot to the site list decoded from the SITE_RULES_ONLY entry.
 */
package com.veldario.vpn.core.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SiteRulesOnlyFlow(
    private val flow: Flow<Preferences>,
) : Flow<List<String>> {
    override suspend fun collect(collector: FlowCollector<List<String>>) {
        // A missing entry reaches decodeSiteRulesList as null, and changes to unrelated keys still
        // cause a new emission.
        flow.collect { preferences ->
            collector.emit(decodeSiteRulesList(preferences[DataStoreLocalAppPreferences.SITE_RULES_ONLY]))
        }
    }
}
