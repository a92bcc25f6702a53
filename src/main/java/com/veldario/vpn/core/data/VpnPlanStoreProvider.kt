/*
 * Lazily builds one shared SecureVpnPlanStore from the application context, so prime and get
 * return the same store for the process.
 */
package com.veldario.vpn.core.data

import com.veldario.vpn.platform.Context

object VpnPlanStoreProvider {

    @Volatile
    private var instance: VpnPlanStore? = null

    fun prime(context: Context): VpnPlanStore = get(context)

    fun get(context: Context): VpnPlanStore {
        instance?.let { return it }
        // The second check under the lock stops concurrent first callers from building two stores.
        synchronized(this) {
            instance?.let { return it }
            return SecureVpnPlanStore(context.applicationContext).also {
                instance = it
            }
        }
    }
}
