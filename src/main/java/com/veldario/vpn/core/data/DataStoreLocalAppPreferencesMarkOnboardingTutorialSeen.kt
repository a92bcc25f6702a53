/*
 * Sets the stored onboarding-tutorial-seen flag to true; nothing here clears it.
 */
package com.veldario.vpn.core.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.markOnboardingTutorialSeen() {
    this[DataStoreLocalAppPreferences.ONBOARDING_TUTORIAL_SEEN] = true
}
