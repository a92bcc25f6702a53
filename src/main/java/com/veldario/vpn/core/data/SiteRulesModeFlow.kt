/*
 * Maps each preferences snapshot to a SiteRulesMode, which SiteRulesMode.fromKey builds from the
 * SITE_RULES_MODE entry.
 */
package com.veldario.vpn.core.data

import androidx.datastore.preferences.core.Preferences
import com.veldario.vpn.core.model.SiteRulesMode
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SiteRulesModeFlow(
    private val flow: Flow<Preferences>,
) : Flow<SiteRulesMode> {
    override suspend fun collect(collector: FlowCollector<SiteRulesMode>) {
        // A missing entry reaches fromKey as null, and every snapshot emits even when the mode is
        // unchanged.
        flow.collect { preferences ->
            collector.emit(
                SiteRulesMode.fromKey(preferences[DataStoreLocalAppPreferences.SITE_RULES_MODE]),
            )
        }
    }
}
