package com.veldario.vpn.core.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Mapuje strumień [Preferences] na flagę notice przy wyłączonych regułach stron.
 */
class SiteRulesOffNoticeFlow(
    private val upstream: Flow<Preferences>,
) : Flow<Boolean> {
    /**
     * Each collection subscribes to upstream anew and emits one flag per snapshot, without
     * dropping repeats.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(SiteRulesOffNoticeCollector<Boolean>(collector))
    }
}
