/*
 * Keeps a renewal-start timestamp in app-wide shared preferences: mark stores it, takeRecent
 * reports whether it is at most three hours old and erases it only when stale, and clear removes
 * it. Each preferences access runs inside runCatching, so storage failures are swallowed and
 * takeRecent then returns false.
 */
package com.veldario.vpn.ui.shell

import com.veldario.vpn.platform.Context

/**
 * Отметка о начатом продлении, хранится в SharedPreferences.
 */
object PendingRenewal {
    private const val PREFS = "veldario_pending_renewal"
    private const val KEY_STARTED_AT = "started_at"

    const val WINDOW_MS = 3L * 60 * 60 * 1000

    /** Запоминает время начала продления. */
    fun mark(context: Context, nowMillis: Long = System.currentTimeMillis()) {
        runCatching { prefs(context).edit().putLong(KEY_STARTED_AT, nowMillis).apply() }
    }

    /**
     * `true`, если отметка есть и не старше [WINDOW_MS]; просроченную отметку
     * стирает.
     */
    fun takeRecent(context: Context, nowMillis: Long = System.currentTimeMillis()): Boolean =
        runCatching {
            val p = prefs(context)
            val startedAt = p.getLong(KEY_STARTED_AT, 0L)
            if (startedAt <= 0L) return@runCatching false
            val age = nowMillis - startedAt
            // A mark dated in the future also counts as expired: with WINDOW_MS at 10,800,000,
            // ages of -1 or 10,800,001 both give false.
            val expired = age !in 0L..WINDOW_MS
            if (expired) clear(context)
            !expired
        }.getOrDefault(false)

    fun clear(context: Context) {
        runCatching { prefs(context).edit().remove(KEY_STARTED_AT).apply() }
    }

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, 0)
}
