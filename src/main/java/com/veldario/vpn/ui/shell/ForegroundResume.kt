package com.veldario.vpn.ui.shell

import com.veldario.vpn.core.config.ConfigRankingStore
import com.veldario.vpn.core.data.AppBroadcastSync
import com.veldario.vpn.core.vpn.VpnConnectionPhase

/** onForegroundResumed: foreground-resume housekeeping (update check + renewal-return refresh + list sync). */
internal suspend fun VeldarioAppViewModel.onForegroundResumed(isResumed: Boolean) {
    // Update check and renewal handling run regardless of background-sync consent; only the steps
    // after the consent check depend on it.
    if (!isResumed) return
    // Let the updater check for a new release whenever the app comes forward.
    update.onResumed()
    // Returning from a renewal checkout (or a recent pending renewal): clear the
    // pending marker and refresh all subscriptions once, ignoring failures.
    if (awaitingRenewalReturn || PendingRenewal.takeRecent(appContext)) {
        // Both markers are cleared before the refresh, so a failed refresh still counts as handled
        // and is not retried on the next resume.
        awaitingRenewalReturn = false
        PendingRenewal.clear(appContext)
        runCatching { refreshAllSubscriptions(userInitiated = false) }
    }
    if (!backgroundSync) return
    // Each step is wrapped on its own, so a failed broadcast sync doesn't skip the ranking
    // refresh.
    runCatching { AppBroadcastSync.refresh(appContext) }
    // Re-probe the config ranking on resume, but only while the tunnel is down.
    if (vpnStatus.phase != VpnConnectionPhase.Connected) {
        runCatching { ConfigRankingStore.refresh() }
    }
}
