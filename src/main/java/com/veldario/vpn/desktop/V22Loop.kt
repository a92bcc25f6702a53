/*
 * Refreshes V22Features, CarrierRanks and NetStatus on the IO dispatcher in an endless loop,
 * pausing EVERY_MS (600,000 ms) between rounds; it ends only when its coroutine is cancelled.
 */
package com.veldario.vpn.desktop

import com.veldario.vpn.core.network.CarrierRanks
import com.veldario.vpn.core.network.NetStatus
import com.veldario.vpn.core.network.V22Features
import com.veldario.vpn.platform.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** Refreshes V22 features, carrier ranks and network status every [EVERY_MS]. */
object V22Loop {
    const val EVERY_MS = 10 * 60 * 1000L

    suspend fun run(context: Context) {
        while (true) {
            withContext(Dispatchers.IO) {
                // Each refresh is wrapped separately, so one that throws does not skip the others
                // or end the loop.
                runCatching { V22Features.refresh(context) }
                runCatching { CarrierRanks.refresh(context) }
                runCatching { NetStatus.refresh(context) }
            }
            delay(EVERY_MS)
        }
    }
}
