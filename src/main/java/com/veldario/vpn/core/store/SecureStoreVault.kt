/*
 * Keeps the store state as one JSON string in encrypted shared preferences, or in an in-memory
 * vault when those preferences cannot be opened. The preferences are built lazily on the first
 * load or save, and a failed build caches null, so every later call uses the fallback.
 */
package com.veldario.vpn.core.store

import com.veldario.vpn.platform.Context
import com.veldario.vpn.platform.EncryptedSharedPreferences
import com.veldario.vpn.platform.MasterKey
import com.veldario.vpn.platform.SharedPreferences

class SecureStoreVault(context: Context) : StoreVault {
    private val appContext = context.applicationContext
    private val fallback = InMemoryStoreVault()
    private val preferences: SharedPreferences? by lazy {
        runCatching {
            val masterKey = MasterKey.Builder(appContext)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()
            EncryptedSharedPreferences.create(
                appContext,
                PREFERENCES_NAME,
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
            )
        }.getOrNull()
    }

    override fun load(): StoreVaultState {
        val prefs = preferences ?: return fallback.load()
        // A missing key or a failed read gives a fresh default state, not the fallback's state.
        val raw = runCatching { prefs.getString(KEY, null) }.getOrNull() ?: return StoreVaultState()
        // JSON that fails to decode also gives a default state; the next save overwrites it.
        return runCatching {
            AppStoreClient.json.decodeFromString(StoreVaultState.serializer(), raw)
        }.getOrDefault(StoreVaultState())
    }

    override fun save(state: StoreVaultState) {
        val prefs = preferences ?: run {
            fallback.save(state)
            return
        }
        // Any exception from the write is caught, so save always returns normally.
        runCatching {
            prefs.edit().putString(KEY, AppStoreClient.json.encodeToString(StoreVaultState.serializer(), state)).commit()
        }
    }

    companion object {
        const val PREFERENCES_NAME = "veldario_app_store"
        private const val KEY = "app_store_v1"
    }
}
