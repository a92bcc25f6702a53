package com.veldario.vpn.ui.onboarding

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Screen-flow communication across top-level destinations, held on the app view model as a
 * closeable (exposed via [onboardingIntents]). It carries:
 *
 *  - [lastAddedId] — the id of a subscription just added during onboarding, consumed by
 *    [connectFirstAdded]; and
 *  - [fullScreenAdd] — whether the add form renders full-screen, reset when the import sheet slot
 *    leaves composition.
 *
 * `@Stable`, not `@Immutable` — it holds Compose runtime state.
 */
@Stable
class OnboardingIntents : AutoCloseable {
    /** The subscription id just added, present until [connectFirstAdded] consumes it. */
    var lastAddedId: String? = null

    /** Render the add form full-screen. */
    var fullScreenAdd: Boolean by mutableStateOf(false)

    /**
     * Nothing to release; implementing AutoCloseable is what lets the view model hold this via
     * addCloseable.
     */
    override fun close() = Unit

    companion object {
        /**
         * The shared lookup key; the getter and the registration must use this same string to get
         * one holder.
         */
        const val KEY = "veldario.onboarding.intents"
    }
}
