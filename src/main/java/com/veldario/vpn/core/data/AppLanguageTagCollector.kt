/*
 * Maps each preferences snapshot to the stored app language tag and passes the result, which may
 * be null, to the wrapped collector.
 */
package com.veldario.vpn.core.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

internal class AppLanguageTagCollector(
    private val downstream: FlowCollector<String?>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // The raw value is null when the key is absent, and normalizeSupportedLanguageTag is
        // applied before emitting.
        val tag = normalizeSupportedLanguageTag(value[DataStoreLocalAppPreferences.APP_LANGUAGE_TAG])
        downstream.emit(tag)
    }
}
