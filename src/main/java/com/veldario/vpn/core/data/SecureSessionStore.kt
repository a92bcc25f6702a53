/*
 * Holds the session token in an encrypted preferences file when one can be opened, and otherwise
 * in a volatile field that lasts only for the process. A blank stored token reads as null.
 */
package com.veldario.vpn.core.data

import com.veldario.vpn.platform.Context
import com.veldario.vpn.platform.SharedPreferences

/** Keeps the mobile session token in the protected preferences. */
class SecureSessionStore(context: Context) : SessionTokenStore {
    private val appContext = context.applicationContext
    @Volatile private var memory: String? = null
    private val preferences: SharedPreferences? by lazy { openSecurePreferences(appContext, PREFERENCES_NAME) }

    override fun token(): String? {
        val prefs = preferences ?: return memory
        return runCatching { prefs.getString(KEY, null) }.getOrNull()?.takeIf { it.isNotBlank() }
    }

    override fun saveToken(token: String) {
        val prefs = preferences ?: run {
            memory = token
            return
        }
        runCatching { prefs.edit().putString(KEY, token).commit() }
    }

    override fun clear() {
        memory = null
        // Both places are emptied, so clear works whichever one the token was written to.
        runCatching { preferences?.edit()?.remove(KEY)?.commit() }
    }

    companion object {
        const val PREFERENCES_NAME = "veldario_session"
        private const val KEY = "mobile_session_token"
    }
}
