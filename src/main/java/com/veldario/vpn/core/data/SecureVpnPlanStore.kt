/*
 * Keeps the last VPN plan snapshot as JSON under one key of an encrypted preferences file, opened
 * lazily on first use. If the file cannot be opened, it falls back to an in-memory store for the
 * process. A missing, unreadable or undecodable snapshot loads as null, and failed writes are
 * ignored.
 */
package com.veldario.vpn.core.data

import com.veldario.vpn.platform.Context
import com.veldario.vpn.platform.SharedPreferences
import kotlinx.serialization.json.Json

/** Keeps the last VPN plan (profiles and the wanted connection) in the protected preferences. */
class SecureVpnPlanStore(context: Context) : VpnPlanStore {
    private val appContext = context.applicationContext
    private val fallback = InMemoryVpnPlanStore()
    private val preferences: SharedPreferences? by lazy { openSecurePreferences(appContext, PREFERENCES_NAME) }
    /**
     * Unknown keys in a stored snapshot are skipped, so a snapshot written with extra fields still
     * loads.
     */
    private val json = Json { ignoreUnknownKeys = true }

    override fun load(): VpnPlanSnapshot? {
        val prefs = preferences ?: return fallback.load()
        val raw = runCatching { prefs.getString(KEY, null) }.getOrNull() ?: return null
        return runCatching { json.decodeFromString(VpnPlanSnapshot.serializer(), raw) }.getOrNull()
    }

    override fun save(snapshot: VpnPlanSnapshot) {
        val prefs = preferences ?: return fallback.save(snapshot)
        runCatching { prefs.edit().putString(KEY, json.encodeToString(VpnPlanSnapshot.serializer(), snapshot)).commit() }
    }

    override fun clear() {
        val prefs = preferences ?: return fallback.clear()
        runCatching { prefs.edit().remove(KEY).commit() }
    }

    companion object {
        const val PREFERENCES_NAME = "veldario_vpn_plan"
        private const val KEY = "plan_v1"
    }
}
