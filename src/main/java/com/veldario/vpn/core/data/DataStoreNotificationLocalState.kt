/*
 * Keeps two sets of notification ids, read and cleared, in the app's notification-state DataStore,
 * with each set stored as one newline-joined string under its own key. snapshot reads both sets
 * from the first emitted preferences. markRead and markCleared both go through update, which
 * rewrites a single key inside one DataStore edit transaction.
 */
package com.veldario.vpn.core.data

import androidx.compose.runtime.internal.StabilityInferred
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.stringPreferencesKey

import com.veldario.vpn.platform.Context

import java.io.IOException

import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first

@StabilityInferred(parameters = 0)
class DataStoreNotificationLocalState(
    context: Context,
) : NotificationLocalState {
    private val dataStore = context.applicationContext.notificationStateDataStore

    override suspend fun snapshot(): NotificationLocalState.Snapshot {
        val preferences = dataStore.data
            .catch { error ->
                if (error is IOException) {
                    // A read failure gives an empty snapshot instead of an exception, while any
                    // other error still propagates.
                    emit(emptyPreferences())
                } else {
                    throw error
                }
            }
            .first()

        return NotificationLocalState.Snapshot(
            read = preferences.ids(READ_IDS).toSet(),
            cleared = preferences.ids(CLEARED_IDS).toSet(),
        )
    }

    override suspend fun markRead(ids: Collection<String>, read: Boolean) =
        update(READ_IDS, ids, read)

    override suspend fun markCleared(ids: Collection<String>, cleared: Boolean) =
        update(CLEARED_IDS, ids, cleared)

    private suspend fun update(
        key: Preferences.Key<String>,
        ids: Collection<String>,
        include: Boolean,
    ) {
        // When rememberable yields nothing for these ids, no edit transaction is opened.
        if (NotificationLocalState.rememberable(ids).isEmpty()) return
        dataStore.edit { preferences ->
            val current = preferences.ids(key)
            val updated = NotificationLocalState.updated(current, ids, include)
            // An empty result removes the key, so ids() later reads it back as an empty list
            // instead of storing an empty string.
            if (updated.isEmpty()) {
                preferences.remove(key)
            } else {
                preferences[key] = updated.joinToString(separator = "\n")
            }
        }
    }

    /**
     * For example, a stored "a\n b \n\nc" parses to [a, b, c]. Trimming and dropping blanks make
     * stray whitespace and empty lines harmless, and a missing key gives an empty list.
     */
    private fun Preferences.ids(key: Preferences.Key<String>): List<String> =
        this[key].orEmpty()
            .split('\n')
            .map(String::trim)
            .filter(String::isNotEmpty)

    private companion object {
        val READ_IDS = stringPreferencesKey("notification_read_ids_v1")
        val CLEARED_IDS = stringPreferencesKey("notification_cleared_ids_v1")
    }
}
