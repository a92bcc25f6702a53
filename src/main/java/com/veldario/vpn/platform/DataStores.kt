package com.veldario.vpn.platform

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import java.util.concurrent.ConcurrentHashMap
import okio.Path.Companion.toOkioPath

/**
 * Process-wide registry of opened [DataStore]s, keeping one DataStore per absolute file
 * path so the same file is never opened by two instances.
 */
object DataStores {

    private val stores = ConcurrentHashMap<String, DataStore<Preferences>>()

    fun get(context: Context, name: String): DataStore<Preferences> {
        // The absolute path is the key, so relative and absolute forms of the same file share one
        // store.
        val file = context.dataStoreFile(name).absoluteFile
        val key = file.path
        // Under contention the factory may run more than once, but every caller gets the single
        // instance that was stored.
        return stores.getOrPut(key) {
            // Each store is wrapped in RetryingDataStore.
            RetryingDataStore(
                PreferenceDataStoreFactory.createWithPath(
                    produceFile = { file.toOkioPath() },
                )
            )
        }
    }
}
