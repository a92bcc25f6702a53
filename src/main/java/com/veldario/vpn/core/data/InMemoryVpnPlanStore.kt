/*
 * Holds at most one plan snapshot in memory; load returns null until saved or after clear, unless
 * given initially.
 */
package com.veldario.vpn.core.data

class InMemoryVpnPlanStore(
    initial: VpnPlanSnapshot? = null,
) : VpnPlanStore {

    private var snapshot: VpnPlanSnapshot? = initial

    override fun load(): VpnPlanSnapshot? = snapshot

    override fun save(snapshot: VpnPlanSnapshot) {
        this.snapshot = snapshot
    }

    override fun clear() {
        snapshot = null
    }
}
