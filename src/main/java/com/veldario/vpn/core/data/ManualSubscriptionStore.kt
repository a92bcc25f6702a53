/*
 * Declares storage that loads, saves and clears manual subscription records.
 */
package com.veldario.vpn.core.data

interface ManualSubscriptionStore {
    fun load(): List<ManualSubscriptionRecord>
    fun save(records: List<ManualSubscriptionRecord>)
    fun clear()
}
