/*
 * Declares loading, saving and clearing of a plan snapshot; load may return null.
 */
package com.veldario.vpn.core.data

interface VpnPlanStore {
    fun load(): VpnPlanSnapshot?
    fun save(snapshot: VpnPlanSnapshot)
    fun clear()
}
