/*
 * Keeps one process-wide connection supervisor. start builds it once through the registered
 * factory and hands it to VpnGateway, and resumeOnStart and shutdown then pass through to it. If
 * the factory is still unset, start only logs a warning.
 */
package com.veldario.vpn.desktop.vpn

import com.veldario.vpn.core.data.LocalAppPreferences
import com.veldario.vpn.desktop.DesktopPreferences
import com.veldario.vpn.platform.Context
import com.veldario.vpn.platform.Log

object DesktopVpnSupervisorHost {

    interface Lifecycle : VpnGateway.Supervisor {
        fun resumeOnStart(): Boolean
        fun shutdown()
    }

    @Volatile
    var factory: ((Context, LocalAppPreferences, DesktopPreferences) -> Lifecycle)? = null

    @Volatile
    private var current: Lifecycle? = null

    fun start(
        context: Context,
        preferences: LocalAppPreferences,
        desktop: DesktopPreferences,
    ) {
        // A repeated start does nothing while a supervisor is held, and shutdown does not clear
        // that supervisor.
        if (current != null) return
        val build = factory ?: run {
            Log.w(TAG, "no connection supervisor is registered")
            return
        }
        val supervisor = build(context, preferences, desktop)
        current = supervisor
        VpnGateway.setSupervisor(supervisor)
    }

    /**
     * Returns false when no supervisor has been built.
     */
    fun resumeOnStart(): Boolean = current?.resumeOnStart() ?: false

    fun shutdown() {
        current?.shutdown()
    }

    private const val TAG = "VeldarioSupervisorHost"
}
