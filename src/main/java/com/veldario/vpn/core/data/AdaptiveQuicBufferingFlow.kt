/*
 * Turns a Preferences flow into a Boolean flow: collect wraps the caller's collector so each
 * preference snapshot yields one flag.
 */
package com.veldario.vpn.core.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class AdaptiveQuicBufferingFlow(
    private val flow: Flow<Preferences>,
) : Flow<Boolean> {

    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(AdaptiveQuicBufferingCollector(collector))
    }
}
