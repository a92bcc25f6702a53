/*
 * Maps each DataStore preferences snapshot to the media CDN DNS boost flag; collecting the outer
 * flow subscribes to the source and forwards one Boolean per snapshot.
 */
package com.veldario.vpn.core.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MediaCdnDnsBoostFlow(private val flow: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(MediaCdnDnsBoostCollector<Boolean>(collector))
    }
}

class MediaCdnDnsBoostCollector<T>(private val collector: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key reads as false, so the boost is off until the preference is written.
        collector.emit(value[DataStoreLocalAppPreferences.MEDIA_CDN_DNS_BOOST] ?: false)
    }
}
