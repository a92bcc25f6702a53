package com.veldario.vpn.desktop

import com.veldario.vpn.platform.Context
import com.veldario.vpn.platform.DesktopNotifier
import com.veldario.vpn.platform.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Desktop-only preferences plus the live-backed toggle that mirrors the startup entry.
 *
 *  - [startWithWindows] mirrors the startup entry ([StartupEntry]), which is the source of truth.
 *  - [connectOnStart]: connect once on launch.
 *  - [closeToTray]: close to tray (on by default).
 *  - [allowLan]: allow LAN access (on by default).
 *  - [muted]: notification kinds to suppress ([DesktopNotifier]).
 */
class DesktopPreferences private constructor(context: Context) {

    private val prefs = context.getSharedPreferences(FILE, 0)

    private val _startWithWindows = MutableStateFlow(StartupEntry.isEnabled())
    val startWithWindows: StateFlow<Boolean> = _startWithWindows.asStateFlow()

    private val _connectOnStart = MutableStateFlow(prefs.getBoolean(KEY_CONNECT_ON_START, false))
    val connectOnStart: StateFlow<Boolean> = _connectOnStart.asStateFlow()

    private val _closeToTray = MutableStateFlow(prefs.getBoolean(KEY_CLOSE_TO_TRAY, true))
    val closeToTray: StateFlow<Boolean> = _closeToTray.asStateFlow()

    private val _allowLan = MutableStateFlow(prefs.getBoolean(KEY_ALLOW_LAN, true))
    val allowLan: StateFlow<Boolean> = _allowLan.asStateFlow()

    private val _muted = MutableStateFlow(readMuted())
    val muted: StateFlow<Set<DesktopNotifier.Kind>> = _muted.asStateFlow()

    /**
     * This runs after the property initializers, so _muted is already loaded here.
     */
    init {
        // Apply the persisted mute set to the notifier.
        DesktopNotifier.muted = _muted.value
    }

    /** Whether the tray tip has been shown. */
    var trayTipShown: Boolean
        get() = prefs.getBoolean(KEY_TRAY_TIP, false)
        set(value) { prefs.edit().putBoolean(KEY_TRAY_TIP, value).apply() }

    /** Persisted window size in dp (null when unset); setting null is ignored. */
    var windowSize: Pair<Int, Int>?
        get() {
            val w = prefs.getInt(KEY_WIN_W, 0); val h = prefs.getInt(KEY_WIN_H, 0)
            // A zero from the default means unset, and a non-positive dimension also returns null.
            return if (w > 0 && h > 0) w to h else null
        }
        set(value) {
            if (value == null) return
            prefs.edit().putInt(KEY_WIN_W, value.first).putInt(KEY_WIN_H, value.second).apply()
        }

    /** Persisted window position in dp (null when unset); setting null is ignored. */
    var windowPosition: Pair<Float, Float>?
        get() {
            if (!prefs.contains(KEY_WIN_X) || !prefs.contains(KEY_WIN_Y)) return null
            return prefs.getInt(KEY_WIN_X, 0).toFloat() to prefs.getInt(KEY_WIN_Y, 0).toFloat()
        }
        set(value) {
            if (value == null) return
            prefs.edit().putInt(KEY_WIN_X, value.first.toInt()).putInt(KEY_WIN_Y, value.second.toInt()).apply()
        }

    /** Enable/disable start with Windows; if applying fails, re-reads the actual state. */
    fun setStartWithWindows(enabled: Boolean) {
        val ok = StartupEntry.set(enabled)
        // If applying the entry fails, the flow is set to the re-read actual state, not the
        // requested one, so the UI never shows a toggle that did not take effect.
        _startWithWindows.value = if (ok) enabled else StartupEntry.isEnabled()
    }

    fun setConnectOnStart(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_CONNECT_ON_START, enabled).apply()
        _connectOnStart.value = enabled
    }

    /** Stores a timestamp that [takeResumeAfterUpdate] reads once. */
    fun markResumeAfterUpdate(nowMillis: Long = System.currentTimeMillis()) {
        prefs.edit().putLong(KEY_RESUME_AFTER_UPDATE, nowMillis).apply()
    }

    /**
     * One-shot: clears a stored timestamp and returns whether [ResumeAfterUpdate] says to resume.
     */
    fun takeResumeAfterUpdate(nowMillis: Long = System.currentTimeMillis()): Boolean {
        val t = prefs.getLong(KEY_RESUME_AFTER_UPDATE, 0L)
        // Zero means nothing was stored, so the remove is skipped. The timestamp is cleared before
        // deciding, so a second call sees zero.
        if (t != 0L) prefs.edit().remove(KEY_RESUME_AFTER_UPDATE).apply()
        return ResumeAfterUpdate.shouldResume(t, nowMillis)
    }

    fun setCloseToTray(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_CLOSE_TO_TRAY, enabled).apply()
        _closeToTray.value = enabled
    }

    fun setAllowLan(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_ALLOW_LAN, enabled).apply()
        _allowLan.value = enabled
    }

    fun setMuted(kind: DesktopNotifier.Kind, muted: Boolean) {
        // Adding an already-muted kind or removing an unmuted one yields an equal set, so the flow
        // does not emit again.
        val next = if (muted) _muted.value + kind else _muted.value - kind
        prefs.edit().putStringSet(KEY_MUTED, next.map { it.name }.toSet()).apply()
        _muted.value = next
        DesktopNotifier.muted = next
    }

    /**
     * When the key was never written, "Promo" is muted by default. Stored names that no longer
     * match a Kind are dropped rather than failing the load.
     */
    private fun readMuted(): Set<DesktopNotifier.Kind> =
        (prefs.getStringSet(KEY_MUTED, setOf("Promo")) ?: emptySet())
            .mapNotNull { runCatching { DesktopNotifier.Kind.valueOf(it) }.getOrNull() }
            .toSet()

    companion object {
        private const val FILE = "veldario_desktop_prefs"
        private const val KEY_CONNECT_ON_START = "connect_on_start_v1"
        private const val KEY_CLOSE_TO_TRAY = "close_to_tray_v1"
        private const val KEY_ALLOW_LAN = "allow_lan_v1"
        private const val KEY_MUTED = "muted_notification_kinds_v1"
        /** Tray tip shown flag. */
        private const val KEY_TRAY_TIP = "tray_tip_shown_v1"
        /** Persisted window size (dp). */
        private const val KEY_WIN_W = "window_width_dp"
        private const val KEY_WIN_H = "window_height_dp"
        private const val KEY_WIN_X = "window_x_dp"
        private const val KEY_WIN_Y = "window_y_dp"
        /** Timestamp in millis, consumed once by [takeResumeAfterUpdate]. */
        private const val KEY_RESUME_AFTER_UPDATE = "resume_after_update_at_v1"

        @Volatile private var instance: DesktopPreferences? = null
        // Double-checked locking, so one instance is built. The first caller's context is kept and
        // later contexts are ignored.
        fun get(context: Context): DesktopPreferences = instance ?: synchronized(this) {
            instance ?: DesktopPreferences(context).also { instance = it }
        }
    }
}
