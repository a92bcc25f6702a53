/*
 * Maps each preferences snapshot to one boolean and hands it to the wrapped collector.
 */
package com.veldario.vpn.core.data

import androidx.datastore.preferences.core.Preferences

class OnboardingTutorialSeenFlowCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<Boolean>,
) : kotlinx.coroutines.flow.FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key reads as null, which compares unequal to true, so the result is false.
        collector.emit(value[DataStoreLocalAppPreferences.ONBOARDING_TUTORIAL_SEEN] == true)
    }
}
