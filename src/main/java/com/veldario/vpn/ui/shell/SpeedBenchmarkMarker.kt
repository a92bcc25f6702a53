/*
 * Saves the speed benchmark's last run time in shared preferences, and silently ignores any
 * storage failure.
 */
package com.veldario.vpn.ui.shell

import com.veldario.vpn.platform.Context

/**
 * Persists when the speed benchmark last ran.
 */
object SpeedBenchmarkMarker {

    private const val PREFS = "veldario_speed_benchmark"
    private const val KEY_LAST_RUN = "last_run_at"

    /**
     * A stored 0 and a failed read both give null, meaning no run is on record.
     */
    fun lastRunAt(context: Context): Long? = runCatching {
        context.getSharedPreferences(PREFS, 0).getLong(KEY_LAST_RUN, 0L).takeIf { it > 0L }
    }.getOrNull()

    fun markRun(context: Context, nowMillis: Long) {
        runCatching {
            context.getSharedPreferences(PREFS, 0)
                .edit().putLong(KEY_LAST_RUN, nowMillis).apply()
        }
    }
}
