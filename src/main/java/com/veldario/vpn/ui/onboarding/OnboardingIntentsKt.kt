@file:JvmName("OnboardingIntentsKt")

package com.veldario.vpn.ui.onboarding

import com.veldario.vpn.ui.shell.AppDestination
import com.veldario.vpn.ui.shell.VeldarioAppViewModel

/** The single per-view-model intents holder (lazily created, closed with the view model). */
val VeldarioAppViewModel.onboardingIntents: OnboardingIntents
    get() = getCloseable<OnboardingIntents>(OnboardingIntents.KEY) ?: OnboardingIntents().also {
        // Registering under KEY makes every later read return this same instance.
        addCloseable(OnboardingIntents.KEY, it)
    }

/**
 * Switches to Connect and connects the subscription onboarding just added, or the only one there
 * is. The stored id is cleared first, before anything else runs.
 */
fun VeldarioAppViewModel.connectFirstAdded() {
    val intents = onboardingIntents
    val addedId = intents.lastAddedId
    // Cleared before the early return, so a stale id is never reused, even when uiState is null.
    intents.lastAddedId = null
    val subs = uiState?.subscriptions ?: return
    navigate(AppDestination.Connect)
    // With no matching id and more than one subscription, it navigates but connects nothing.
    val target = subs.firstOrNull { it.id == addedId } ?: subs.singleOrNull() ?: return
    connect(target)
}
