/*
 * Stores the given language tag string, exactly as passed, under the app language key.
 */
package com.veldario.vpn.core.data

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.saveAppLanguageTag(normalized: String) {
    this[DataStoreLocalAppPreferences.APP_LANGUAGE_TAG] = normalized
}
