/*
 * Keeps one string blob in the given preferences under one fixed key, so each write replaces the
 * previous blob.
 */
package com.veldario.vpn.core.supportinbox

import com.veldario.vpn.platform.SharedPreferences

/** Хранит блоб в [SharedPreferences] под ключом [KEY]. */
public class ProtectedBlob(private val prefs: SharedPreferences) : SecretBlob {
    /**
     * Passing null as the default means a blob that was never written reads back as null.
     */
    override fun read(): String? = prefs.getString(KEY, null)

    override fun write(value: String) {
        prefs.edit().putString(KEY, value).apply()
    }

    private companion object {
        const val KEY = "state"
    }
}
