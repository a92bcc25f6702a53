/*
 * Exposes the onboarding-tutorial flag from a preferences stream as a stream of booleans.
 */
package com.veldario.vpn.core.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow

class OnboardingTutorialSeenFlow(
    private val flow: Flow<Preferences>,
) : kotlinx.coroutines.flow.Flow<Boolean> {
    /**
     * Each upstream snapshot passes through the wrapping collector, which emits one boolean per
     * snapshot, even when the flag is unchanged.
     */
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Boolean>) =
        flow.collect(OnboardingTutorialSeenFlowCollector(collector))
}
