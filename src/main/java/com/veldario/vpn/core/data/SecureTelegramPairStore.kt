/*
 * Stores one pending Telegram pairing as JSON under a single key of an encrypted preferences file.
 * When the file cannot be opened, calls go to an in-memory store instead. load returns null for a
 * missing, unreadable or undecodable value. openSecurePreferences is also used by the session,
 * plan and subscription stores; any exception while building the key or opening the file makes it
 * return null.
 */
package com.veldario.vpn.core.data

import com.veldario.vpn.platform.Context
import com.veldario.vpn.platform.EncryptedSharedPreferences
import com.veldario.vpn.platform.MasterKey
import com.veldario.vpn.platform.SharedPreferences
import kotlinx.serialization.json.Json

/** Keeps the pending Telegram pairing in the protected preferences, so it survives a restart. */
class SecureTelegramPairStore(context: Context) : TelegramPairStore {
    private val appContext = context.applicationContext
    private val fallback = InMemoryTelegramPairStore()
    private val preferences: SharedPreferences? by lazy { openSecurePreferences(appContext, PREFERENCES_NAME) }

    override fun load(): TelegramPairing? {
        val prefs = preferences ?: return fallback.load()
        val raw = runCatching { prefs.getString(KEY, null) }.getOrNull() ?: return null
        return runCatching { Json.decodeFromString(TelegramPairing.serializer(), raw) }.getOrNull()
    }

    override fun save(pairing: TelegramPairing) {
        val prefs = preferences ?: return fallback.save(pairing)
        // commit writes synchronously; a failure is swallowed, and the previous pairing stays in
        // place.
        runCatching { prefs.edit().putString(KEY, Json.encodeToString(TelegramPairing.serializer(), pairing)).commit() }
    }

    override fun clear() {
        val prefs = preferences ?: return fallback.clear()
        runCatching { prefs.edit().remove(KEY).commit() }
    }

    companion object {
        const val PREFERENCES_NAME = "veldario_telegram_pair"
        private const val KEY = "pairing_v1"
    }
}

/**
 * Opens the encrypted preferences file [name]; null when key or file creation fails, and the
 * caller then keeps its values in memory only.
 */
internal fun openSecurePreferences(context: Context, name: String): SharedPreferences? =
    runCatching {
        // The master key uses the AES-256-GCM scheme.
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        // Preference key names are encrypted with AES-256-SIV and values with AES-256-GCM. Each
        // store passes its own name, so each one gets a separate file.
        EncryptedSharedPreferences.create(
            context,
            name,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }.getOrNull()
