package com.veldario.vpn.ui.shell

import com.veldario.vpn.platform.Context
import com.veldario.vpn.platform.SharedPreferences
import com.veldario.vpn.ui.settings.ReduceMotionChoice
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Stored motion preference. `System` defers to the OS accessibility state;
 * `On`/`Off` explicitly override it.
 */
class UiPreferences private constructor(context: Context) {

    /**
     * Holds the application context because the singleton outlives any caller's context.
     */
    private val prefs: SharedPreferences = context.applicationContext.getSharedPreferences(FILE, 0)

    private val reduceMotionFlow = MutableStateFlow(readReduceMotion())
    val reduceMotion: StateFlow<ReduceMotionChoice> = reduceMotionFlow.asStateFlow()

    fun setReduceMotion(choice: ReduceMotionChoice) {
        // Storage is best-effort: a write failure must not crash the UI. The live value
        // still updates for this session.
        try {
            // apply() writes in the background, so the stored value can briefly lag the flow.
            prefs.edit().putString(KEY_REDUCE_MOTION, choice.name).apply()
        } catch (_: Throwable) {
        }
        reduceMotionFlow.value = choice
    }

    /**
     * A missing key or a name no longer in the enum makes valueOf throw; both fall back to System.
     */
    private fun readReduceMotion(): ReduceMotionChoice =
        runCatching { ReduceMotionChoice.valueOf(prefs.getString(KEY_REDUCE_MOTION, null) ?: "") }
            .getOrDefault(ReduceMotionChoice.System)

    companion object {
        private const val FILE = "veldario_ui_prefs"
        private const val KEY_REDUCE_MOTION = "reduce_motion_v1"

        @Volatile private var instance: UiPreferences? = null

        // Double-checked locking: @Volatile makes a published instance visible to all threads.
        // Only the first caller's context is used; later contexts are ignored.
        fun get(context: Context): UiPreferences =
            instance ?: synchronized(this) {
                instance ?: UiPreferences(context).also { instance = it }
            }
    }
}

/** Maps the motion preference to an override; `null` defers to the system. */
fun ReduceMotionChoice.asOverride(): Boolean? = when (this) {
    ReduceMotionChoice.System -> null
    ReduceMotionChoice.On -> true
    ReduceMotionChoice.Off -> false
}
