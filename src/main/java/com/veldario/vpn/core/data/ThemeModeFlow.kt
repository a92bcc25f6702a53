/*
 * Wraps a Preferences flow so that its collectors receive only normalized theme mode values.
 */
package com.veldario.vpn.core.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Mapuje strumień [Preferences] na znormalizowany tryb motywu.
 */
class ThemeModeFlow(
    private val upstream: Flow<Preferences>,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // Each call subscribes to upstream anew, so nothing is cached between collections.
        upstream.collect(ThemeModeCollector<Any?>(collector))
    }
}
