/*
 * Merges one location and IP pair into the stored exit-IP memory by decoding the saved value,
 * passing it to ExitIpMemory.remember, and re-encoding the result.
 */
package com.veldario.vpn.core.data

import androidx.datastore.preferences.core.MutablePreferences

import com.veldario.vpn.core.vpn.ExitIpMemory

internal fun MutablePreferences.saveLastExitIp(location: String, ip: String) {
    val current = ExitIpMemory.decode(this[DataStoreLocalAppPreferences.LAST_EXIT_IPS])
    val next = ExitIpMemory.remember(current, location, ip)
    // The write happens only when remember returns a changed state, so saving an unchanged pair
    // leaves the key as it was.
    if (next != current) this[DataStoreLocalAppPreferences.LAST_EXIT_IPS] = ExitIpMemory.encode(next)
}
