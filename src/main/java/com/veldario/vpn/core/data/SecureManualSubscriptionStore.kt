/*
 * Persists the list of manually imported subscription records as one JSON string under a single
 * key of an encrypted preferences file. The file is opened on first use. When it cannot be opened,
 * every call goes to an in-memory store instead, so the records last only as long as the process.
 * Reads that fail or cannot be decoded give an empty list, and write failures are swallowed.
 */
package com.veldario.vpn.core.data

import com.veldario.vpn.platform.Context
import com.veldario.vpn.platform.SharedPreferences
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/** Keeps the manually imported subscriptions, configs included, in the protected preferences. */
class SecureManualSubscriptionStore(context: Context) : ManualSubscriptionStore {
    private val appContext = context.applicationContext
    private val fallback = InMemoryManualSubscriptionStore()
    /**
     * Kotlin's lazy caches a null result too, so a failed open is not retried for the lifetime of
     * this instance.
     */
    private val preferences: SharedPreferences? by lazy { openSecurePreferences(appContext, PREFERENCES_NAME) }
    private val serializer = ListSerializer(ManualSubscriptionRecord.serializer())
    /**
     * ignoreUnknownKeys lets records stored with extra fields still decode instead of collapsing
     * to an empty list.
     */
    private val json = Json { ignoreUnknownKeys = true }

    override fun load(): List<ManualSubscriptionRecord> {
        val prefs = preferences ?: return fallback.load()
        // A failed read or undecodable JSON gives an empty list.
        val raw = runCatching { prefs.getString(KEY, null) }.getOrNull() ?: return emptyList()
        return runCatching { json.decodeFromString(serializer, raw) }.getOrDefault(emptyList())
    }

    override fun save(records: List<ManualSubscriptionRecord>) {
        val prefs = preferences ?: return fallback.save(records)
        runCatching { prefs.edit().putString(KEY, json.encodeToString(serializer, records)).commit() }
    }

    override fun clear() {
        val prefs = preferences ?: return fallback.clear()
        runCatching { prefs.edit().remove(KEY).commit() }
    }

    companion object {
        const val PREFERENCES_NAME = "veldario_manual_subscriptions"
        private const val KEY = "records_v1"
    }
}
