/*
 * Extension functions on the view model that run sign-in, sign-out and subscription renewal. The
 * sign-in flows take a pending token or email, call the repository in a coroutine, and on success
 * notify telegramPair, clear account-scoped UI state, set authMessage and reload. On failure they
 * set authMessage from uiSafeErrorMessage. Renewal picks a subscription, marks the model as
 * awaiting renewal and emits an OpenUri event built by RenewHandoff.
 */
package com.veldario.vpn.ui.shell

import com.veldario.vpn.brand.AppBrand
import com.veldario.vpn.core.model.Subscription
import com.veldario.vpn.core.vpn.VpnConnectionPhase
import com.veldario.vpn.ui.screens.authEmailForSubmit
import com.veldario.vpn.ui.screens.languageAwareText
import com.veldario.vpn.ui.screens.uiSafeErrorMessage

/**
 * Read once, when the file's top-level values are initialised, from the current brand.
 */
internal val signInAvailable = AppBrand.current.veldarioAccount

internal fun VeldarioAppViewModel.confirmSessionToken() {
    val token = pendingSessionToken ?: return
    // Consuming before the launch means a second call finds no pending token and returns at once,
    // so one token is submitted only once.
    consumeSessionToken()
    // The tag is captured before launching, so messages use the language active at call time, even
    // if it changes before the call finishes.
    val tag = languageTag
    launch {
        runCatching { repository.saveMobileSessionToken(token) }
            .onSuccess {
                telegramPair.onAccountChanged()
                clearAccountScopedUiState()
                authMessage = languageAwareText(tag, "\u0648\u0631\u0648\u062f \u0627\u0646\u062c\u0627\u0645 \u0634\u062f", "Signed in")
                reload()
            }
            .onFailure { authMessage = uiSafeErrorMessage(it, languageAwareText(tag, "\u0644\u06cc\u0646\u06a9 \u0648\u0631\u0648\u062f \u0645\u0639\u062a\u0628\u0631 \u0646\u06cc\u0633\u062a", "Login link is invalid")) }
    }
}

internal fun VeldarioAppViewModel.confirmEmailToken() {
    val token = pendingEmailVerificationToken ?: return
    consumeEmailToken()
    val tag = languageTag
    // authBusy covers the whole request, set here before the coroutine and reset inside it.
    authBusy = true
    launch {
        runCatching { repository.verifyEmailMagicLink(token) }
            .onSuccess {
                telegramPair.onAccountChanged()
                clearAccountScopedUiState()
                authMessage = languageAwareText(tag, "\u0648\u0631\u0648\u062f \u0628\u0627 \u0627\u06cc\u0645\u06cc\u0644 \u0627\u0646\u062c\u0627\u0645 \u0634\u062f", "Email sign-in completed")
                reload()
            }
            .onFailure { authMessage = uiSafeErrorMessage(it, languageAwareText(tag, "\u0627\u06cc\u0646 \u0644\u06cc\u0646\u06a9 \u0648\u0631\u0648\u062f \u0645\u0639\u062a\u0628\u0631 \u0646\u06cc\u0633\u062a \u06cc\u0627 \u0645\u0646\u0642\u0636\u06cc \u0634\u062f\u0647 \u0627\u0633\u062a", "Email login link is invalid")) }
        // runCatching does not rethrow, so this reset runs after either outcome.
        authBusy = false
    }
}

internal fun VeldarioAppViewModel.dismissSessionToken() {
    consumeSessionToken()
}

internal fun VeldarioAppViewModel.dismissEmailToken() {
    consumeEmailToken()
}

internal fun VeldarioAppViewModel.requestEmailMagicLink(email: String) {
    val tag = languageTag
    launch {
        // A null result stops before authBusy is set, so only an invalid-address message is shown.
        val normalizedEmail = authEmailForSubmit(email)
        if (normalizedEmail == null) {
            authMessage = languageAwareText(tag, "\u0646\u0634\u0627\u0646\u06cc \u0627\u06cc\u0645\u06cc\u0644 \u062f\u0631\u0633\u062a \u0646\u06cc\u0633\u062a", "Linked email is invalid")
            return@launch
        }
        authBusy = true
        // A false result is a completed call and gets its own message, separate from the failure
        // path.
        runCatching { repository.requestEmailMagicLink(normalizedEmail) }
            .onSuccess { accepted ->
                authMessage = if (accepted) {
                    languageAwareText(tag, "\u0644\u06cc\u0646\u06a9 \u0648\u0631\u0648\u062f \u0628\u0647 \u0627\u06cc\u0645\u06cc\u0644\u062a\u0627\u0646 \u0641\u0631\u0633\u062a\u0627\u062f\u0647 \u0634\u062f", "Login link sent")
                } else {
                    languageAwareText(tag, "\u0627\u06cc\u0646 \u0627\u06cc\u0645\u06cc\u0644 \u0628\u0631\u0627\u06cc \u0627\u06cc\u0646 \u062d\u0633\u0627\u0628 \u062a\u0623\u06cc\u06cc\u062f \u0646\u0634\u062f\u0647 \u0627\u0633\u062a", "This email is not verified for the account")
                }
            }
            .onFailure { authMessage = uiSafeErrorMessage(it, languageAwareText(tag, "\u0644\u06cc\u0646\u06a9 \u0648\u0631\u0648\u062f \u0641\u0631\u0633\u062a\u0627\u062f\u0647 \u0646\u0634\u062f\u061b \u062f\u0648\u0628\u0627\u0631\u0647 \u0627\u0645\u062a\u062d\u0627\u0646 \u06a9\u0646\u06cc\u062f", "Sending login link failed")) }
        authBusy = false
    }
}

internal fun VeldarioAppViewModel.signOut() {
    launch {
        // telegramPair is told of the account change before the session is revoked.
        telegramPair.onAccountChanged()
        // Any revoke failure is dropped, so local state is cleared and reloaded either way.
        runCatching { repository.revokeMobileSession() }
        clearAccountScopedUiState()
        reload()
    }
}

internal fun VeldarioAppViewModel.renew(subscription: Subscription? = null) {
    if (!RenewHandoff.available) return
    // Fallback order: the argument, then the subscription matching renewSubscriptionId, then the
    // selected one, then the first listed. Example: with no argument and an id missing from the
    // list, the selected subscription wins. All can be null, giving a null id below.
    val target = subscription
        ?: renewSubscriptionId?.let { id -> uiState?.subscriptions?.firstOrNull { it.id == id } }
        ?: selectedSubscription
        ?: uiState?.subscriptions?.firstOrNull()
    // The mark is set before the URI check, so it stays set when no Telegram URI is built and
    // nothing is emitted.
    markAwaitingRenewal()
    val telegram = RenewHandoff.telegramUri(target?.id) ?: return
    emit(AppEvent.OpenUri(telegram, RenewHandoff.webUri()))
}

/**
 * Website renewal comes first only when a web portal exists and the VPN is not connected.
 */
internal fun VeldarioAppViewModel.renewWebsiteFirst(): Boolean =
    RenewHandoff.hasWebPortal && vpnStatus.phase != VpnConnectionPhase.Connected

internal fun VeldarioAppViewModel.renewOnWebsite() {
    val web = RenewHandoff.webUri() ?: return
    markAwaitingRenewal()
    emit(AppEvent.OpenUri(web))
}

/**
 * Renewal through billing skips the handoff and the awaiting-renewal mark.
 */
internal fun VeldarioAppViewModel.renewInWallet(subscription: Subscription) {
    billing.createRenewalInvoice(subscription, true)
}
