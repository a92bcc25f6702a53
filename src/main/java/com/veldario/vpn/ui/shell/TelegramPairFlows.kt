/*
 * Extension functions on the app view model that finish signing in after a Telegram pairing. The
 * controller is built over the view model's scope and restores any pending pair. Once the bot
 * confirms, afterPairSignIn loads the account while showing snackbars with a "not me" action. It
 * then retries on a growing delay schedule until a load succeeds or the mobile session disappears.
 * confirmNotMe revokes that session and resets account state, and both paths stop the tunnel
 * unless it runs a manual subscription.
 */
package com.veldario.vpn.ui.shell

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarResult
import androidx.lifecycle.viewModelScope
import com.veldario.vpn.core.network.TelegramPairSession
import com.veldario.vpn.core.vpn.VpnConnectionPhase
import com.veldario.vpn.ui.copy.Copy
import com.veldario.vpn.ui.onboarding.TelegramPairCopy
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Subscription ids with this prefix keep their tunnel running when the account changes.
 */
private const val MANUAL_SUBSCRIPTION_PREFIX = "manual-"

/** Creates the Telegram pairing controller for this view model and restores any pending pair. */
internal fun VeldarioAppViewModel.telegramPairController(deps: TelegramPairDeps): TelegramPairController =
    TelegramPairController(
        viewModelScope,
        deps.api,
        deps.store,
        ViewModelTelegramPairHost(this, deps),
        deps.elapsedRealtime,
    ).also { controller ->
        controller.restore()
    }

/**
 * Pairing is left before the sign-in is cancelled.
 */
internal fun VeldarioAppViewModel.cancelSignInAndPairing() {
    telegramPair.leave()
    cancelSignIn()
}

/** After the bot confirms pairing, load the account and retry with backoff while the session stays valid. */
internal suspend fun VeldarioAppViewModel.afterPairSignIn(
    session: TelegramPairSession,
    switching: Boolean,
) = coroutineScope {
    cancelSignIn()
    // When switching accounts only the account-scoped UI is cleared; otherwise the tunnel and
    // billing from the previous state are torn down.
    if (switching) clearAccountScopedUiState() else {
        stopTunnelUnlessImported()
        billing.reset()
    }
    // The note runs in its own job because showSnackbar suspends until dismissal, and an
    // Indefinite one never times out, so it must be cancelled before another note replaces it.
    var notice = launch {
        notePairSignIn(
            TelegramPairCopy.signingInAs(session.username, session.firstName),
            session,
            SnackbarDuration.Indefinite,
        )
    }
    // If the first load doesn't finish in time, switch to a still-loading note and keep waiting for it.
    val firstLoad = async { reloadNow(true) }
    // Only the await is timed out; firstLoad is a child of this scope and keeps running, so a slow
    // load is awaited again below.
    val firstResult = withTimeoutOrNull(PAIR_FIRST_LOAD_WAIT_MS) { firstLoad.await() }
    var stillLoadingShown = false
    val ok: Boolean
    if (firstResult != null) {
        ok = firstResult
    } else {
        notice.cancel()
        notice = launch {
            notePairSignIn(TelegramPairCopy.accountStillLoading, session, SnackbarDuration.Long)
        }
        stillLoadingShown = true
        ok = firstLoad.await()
    }
    if (ok) {
        notice.cancel()
        notePairSignIn(TelegramPairCopy.signedInAs(session.username, session.firstName), session, SnackbarDuration.Long)
        return@coroutineScope
    }
    // Without a mobile session, retrying cannot succeed, so the pair session is ended.
    if (!repository.hasMobileSession()) {
        notice.cancel()
        telegramPair.sessionEnded(session)
        snackbarHostState.showSnackbar(TelegramPairCopy.failed.resolve(language))
        return@coroutineScope
    }
    var retry = 0
    // Six attempts at most, waiting 5, 15, 30, 60, 120 and 300 s, 530 s in all; after the last
    // failure the function returns silently.
    while (retry <= PAIR_ACCOUNT_RETRY_MS.lastIndex) {
        // Shows the still-loading note once, unless the timeout path already did.
        if (!stillLoadingShown) {
            notice.cancel()
            notice = launch {
                notePairSignIn(TelegramPairCopy.accountStillLoading, session, SnackbarDuration.Long)
            }
            stillLoadingShown = true
        }
        delay(PAIR_ACCOUNT_RETRY_MS[retry])
        if (reloadNow(true)) {
            notice.cancel()
            notePairSignIn(TelegramPairCopy.signedInAs(session.username, session.firstName), session, SnackbarDuration.Long)
            return@coroutineScope
        }
        if (!repository.hasMobileSession()) {
            notice.cancel()
            telegramPair.sessionEnded(session)
            snackbarHostState.showSnackbar(TelegramPairCopy.failed.resolve(language))
            return@coroutineScope
        }
        retry += 1
    }
}

/**
 * Returns once the snackbar is dismissed; choosing the action hands the session to the controller
 * for a "not me" confirmation.
 */
private suspend fun VeldarioAppViewModel.notePairSignIn(
    copy: Copy,
    session: TelegramPairSession,
    duration: SnackbarDuration,
) {
    val action = snackbarHostState.showSnackbar(
        message = copy.resolve(language),
        actionLabel = TelegramPairCopy.notMe.resolve(language),
        duration = duration,
    )
    if (action == SnackbarResult.ActionPerformed) telegramPair.askNotMe(session)
}

internal fun VeldarioAppViewModel.confirmNotMe() {
    // Does nothing when no "not me" request is pending.
    val session = telegramPair.takeNotMe() ?: return
    telegramPair.revokeOnServer(session.token)
    launch {
        // A failure to forget the session does not stop the tunnel stop, billing reset and reload.
        runCatching { repository.forgetAccountSession(session.token) }
        stopTunnelUnlessImported()
        billing.reset()
        reloadNow(true)
        snackbarHostState.showSnackbar(TelegramPairCopy.notMeDone.resolve(language))
    }
}

private fun VeldarioAppViewModel.stopTunnelUnlessImported() {
    val tunnel = vpnStatus.phase == VpnConnectionPhase.Connected ||
        vpnStatus.phase == VpnConnectionPhase.Connecting ||
        vpnStatus.phase == VpnConnectionPhase.Reconnecting
    // The tunnel's own subscription id wins over the selected profile's; if both are null the
    // comparison is not true, so the tunnel is stopped.
    val activeId = vpnStatus.subscriptionId ?: selectedProfile?.subscriptionId
    if (tunnel && activeId?.startsWith(MANUAL_SUBSCRIPTION_PREFIX) != true) emit(AppEvent.StopVpn)
}

internal const val PAIR_FIRST_LOAD_WAIT_MS = 18_000L
private val PAIR_ACCOUNT_RETRY_MS = longArrayOf(5_000L, 15_000L, 30_000L, 60_000L, 120_000L, 300_000L)
