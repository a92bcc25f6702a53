/*
 * Groups the onboarding and sign-in screens' fixed string identifiers in one place, with each
 * value prefixed by the screen it belongs to.
 */
package com.veldario.vpn.ui.onboarding

/**
 * Const values are inlined into callers at compile time, so any code using them must be recompiled
 * when one changes.
 */
object OnboardingTags {
    const val Tutorial = "screen_tutorial"
    const val TourNext = "tour_next"
    const val TourSkip = "tour_skip"
    const val TourPager = "tour_pager"
    const val TourLegend = "tour_legend"
    /**
     * Welcome-screen values share the "welcome_" prefix.
     */
    const val HaveLink = "welcome_have_link"
    const val NoLink = "welcome_no_link"
    const val DoorTelegram = "welcome_door_telegram"
    const val FreeTest = "welcome_free_test"
    const val SignIn = "welcome_sign_in"
    const val Later = "welcome_later"
    const val ClipboardOffer = "welcome_clipboard"
    const val ClipboardAdd = "welcome_clipboard_add"
    /**
     * Sign-in values use the "sign_in_" prefix.
     */
    const val SignInRetry = "sign_in_retry"
    const val SignInTelegram = "sign_in_telegram"
    const val SignInEmail = "sign_in_email"
    const val SignInEmailSubmit = "sign_in_email_submit"
    const val SignInUseLink = "sign_in_use_link"
    const val SignInMessage = "sign_in_message"
    const val RootExit = "root_exit"
}
