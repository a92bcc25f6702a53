package com.veldario.vpn.desktop.vpn

import com.veldario.vpn.core.model.VpnProfile
import com.veldario.vpn.core.vpn.VpnProfileHandoff
import com.veldario.vpn.platform.Log

/**
 * Where the UI's connect and disconnect requests enter: a plan is handed to the registered
 * connection supervisor under a one-time launch id.
 */
object VpnGateway {

    /** The side that runs the connection. */
    interface Supervisor {
        /** Connects with the plan put into [VpnProfileHandoff] under [launchId]. */
        fun connect(launchId: String)
        fun disconnect()
    }

    @Volatile
    private var supervisor: Supervisor? = null

    fun setSupervisor(supervisor: Supervisor?) {
        this.supervisor = supervisor
    }

    fun connect(plan: List<VpnProfile>) {
        val target = supervisor ?: run {
            Log.w(TAG, "connect without a connection supervisor")
            return
        }
        target.connect(VpnProfileHandoff.putPlan(plan))
    }

    fun disconnect() {
        supervisor?.disconnect()
    }

    private const val TAG = "VeldarioVpn"
}
