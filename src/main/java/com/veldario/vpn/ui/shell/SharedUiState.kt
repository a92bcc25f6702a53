package com.veldario.vpn.ui.shell

import com.veldario.vpn.core.config.CountryResolver
import com.veldario.vpn.core.model.SiteRulesMode
import com.veldario.vpn.core.model.Subscription
import com.veldario.vpn.core.model.SubscriptionStatus
import com.veldario.vpn.core.notifications.SubscriptionAlertPlanner
import com.veldario.vpn.core.update.UpdateLockState
import com.veldario.vpn.core.vpn.VerifiedEgress
import com.veldario.vpn.core.vpn.VpnConnectionPhase
import com.veldario.vpn.ui.account.subscriptionCardName
import com.veldario.vpn.ui.connection.ConnectionInputs
import com.veldario.vpn.ui.connection.ConnectionStateReducer
import com.veldario.vpn.ui.connection.ConnectionStatus
import com.veldario.vpn.ui.connection.DisabledReason
import com.veldario.vpn.ui.connection.ExitIpModel
import com.veldario.vpn.ui.connection.ExitIpUi
import com.veldario.vpn.ui.copy.Copy
import com.veldario.vpn.ui.model.ExitProof
import com.veldario.vpn.ui.model.LiveStats
import com.veldario.vpn.ui.model.LocationSummary
import com.veldario.vpn.ui.model.ServiceSummary
import com.veldario.vpn.ui.model.UpdatePillUi
import com.veldario.vpn.ui.model.UpdateUi
import com.veldario.vpn.ui.model.maskIp
import com.veldario.vpn.ui.screens.canStartVpn
import com.veldario.vpn.ui.screens.notificationUnreadCount

// UI models derived from the facts the view model already holds, shared
// by several screens.

/** The connection status shown across the UI. */
fun VeldarioAppViewModel.connectionStatus(deviceOffline: Boolean = !deviceOnline): ConnectionStatus {
    val state = uiState
    // With no state yet, the list is empty. Empty-list checks below must be read together with the
    // `state == null` branches.
    val subs = state?.subscriptions ?: emptyList()
    val selected = selectedSubscription
    val status = vpnStatus
    val selectedReady = selected != null && canStartVpn(selected)
    val proof = provenExit()
    val location = selected?.let { LocationSummary.from(it, automatic = !serversManualMode) }
    return ConnectionStateReducer.reduce(
        ConnectionInputs(
            phase = status.phase,
            // The same proof predicate (`provenExit()`) the exit-IP and
            // proof cards read.
            exitVerified = proof != null,
            killSwitchEnabled = status.killSwitchArmed,
            hasSubscriptions = state == null || subs.isNotEmpty(),
            hasUsableSelection = selectedReady,
            accountBlocked = state?.user?.blocked ?: false,
            selectedExpired = selected?.status == SubscriptionStatus.Expired,
            selectedOutOfData = selected?.status == SubscriptionStatus.Limited,
            nothingStartable = if (selectedReady) {
                // A renew reason is offered only when the selection cannot start. A ready
                // selection hides renewal even if other services are blocked.
                null
            } else {
                renewCandidate(subs)?.second
            },
            loading = if (state == null) {
                // Until the first state arrives, the UI treats a selection as required.
                // realServicesLoaded also counts as true in that window, so no "no services" state
                // shows before loading.
                true
            } else {
                // A pick is demanded only when nothing is selected, the selection has not settled,
                // and at least one service could actually start.
                selected == null &&
                    !selectionSettled &&
                    subs.any { canStartVpn(it) }
            },
            pending = pendingConnect,
            deviceOffline = deviceOffline,
            serviceError = status.error,
        ),
    ).copy(
        // The chosen location's country name, only when that country is
        // a named one.
        countryName = location
            ?.takeIf { CountryResolver.byCode(it.countryCode).isNamed }
            ?.countryName,
        // Dial progress is shown only while connecting or reconnecting.
        routeAttempt = status.routeAttempt.takeIf {
            // This is the same phase test as for routeTotal. Both fields must stay in step so
            // attempt and total appear together.
            status.phase == VpnConnectionPhase.Connecting ||
                status.phase == VpnConnectionPhase.Reconnecting
        },
        routeTotal = status.routeTotal.takeIf {
            status.phase == VpnConnectionPhase.Connecting ||
                status.phase == VpnConnectionPhase.Reconnecting
        },
        connectedAtMillis = status.connectedAtMillis,
        countryCode = location?.countryCode,
        reason = status.reason,
        // Proof timestamp; null while unverified.
        verifiedAtMillis = proof?.verifiedAtMillis,
        // The proven egress's country label, if the country is named.
        exitCountryName = proof?.let { countryCopy(it.countryCode) },
    )
}

/**
 * The proof predicate: the verified egress while connected, unless a
 * location switch to another subscription is in flight. `null` means
 * nothing is proven.
 */
private fun VeldarioAppViewModel.provenExit(): VerifiedEgress? {
    val status = vpnStatus
    val egress = status.verifiedEgress
        ?.takeIf { status.phase == VpnConnectionPhase.Connected }
        ?: return null
    // While a switch is in flight and the snapshot still describes a
    // different subscription than the selected one, the old egress is not
    // proof for the new connection.
    val chosen = selectedProfile?.subscriptionId
    // The egress is withheld only while the switch deadline is still ahead and both subscription
    // ids are known and differ. If either id is null or the deadline has passed, the connected
    // egress counts as proof.
    val crossedOver = switchInFlightUntilMillis > System.currentTimeMillis() &&
        chosen != null && status.subscriptionId != null &&
        status.subscriptionId != chosen
    return egress.takeIf { !crossedOver }
}

/** The exit-IP card, fed only by a proven egress. */
fun VeldarioAppViewModel.exitIpUi(
    status: ConnectionStatus,
    siteRulesMode: SiteRulesMode = SiteRulesMode.Off,
): ExitIpUi? = ExitIpModel.of(
    state = status.state,
    egress = provenExit(),
    siteRulesMode = siteRulesMode,
)

// The service to renew when none can start a VPN: an expired or
// out-of-data one, paired with the reason it is blocked.
internal fun renewCandidate(
    subscriptions: List<Subscription>,
    nowMillis: Long = System.currentTimeMillis(),
): Pair<Subscription, DisabledReason>? {
    // Returns null for an empty list and whenever any service can still start a VPN. So a
    // candidate exists only when every service is blocked.
    if (subscriptions.isEmpty() || subscriptions.any(::canStartVpn)) return null
    return subscriptions.mapNotNull { subscription ->
        val summary = ServiceSummary.from(subscription, nowMillis)
        val reason = when {
            // Expired is checked before out-of-data, so a service that is both reports
            // DisabledReason.Expired. A service that is neither is dropped from the candidates.
            subscription.status == SubscriptionStatus.Expired || summary.expired ->
                DisabledReason.Expired
            subscription.status == SubscriptionStatus.Limited || summary.outOfData ->
                DisabledReason.OutOfData
            else -> return@mapNotNull null
        }
        // The latest expiry wins when several services need renewal.
        val expiresAt = SubscriptionAlertPlanner.expiryMillis(subscription.expiresAt)
        // A service with no parseable expiry gets Long.MIN_VALUE, so any dated service outranks
        // it. On equal expiries, maxByOrNull keeps the first in list order.
        Triple(subscription, reason, expiresAt ?: Long.MIN_VALUE)
    }.maxByOrNull { (_, _, expiresAt) -> expiresAt }
        ?.let { (subscription, reason, _) -> subscription to reason }
}

/**
 * A selected subscription always wins, even when it is not blocked. The renew candidate is used
 * only without a selection.
 */
fun VeldarioAppViewModel.renewTargetId(): String? =
    selectedSubscription?.id ?: renewCandidate(uiState?.subscriptions ?: emptyList())
        ?.first
        ?.id

private fun countryCopy(code: String): Copy? {
    val country = CountryResolver.byCode(code)
    // Unnamed countries give null, so callers decide the fallback: hidden in connectionStatus, a
    // generic label in exitProof.
    return if (country.isNamed) Copy(country.persianName, country.englishName) else null
}

/** Live traffic figures while connected or reconnecting; null otherwise. */
fun VeldarioAppViewModel.liveStats(): LiveStats? {
    val status = vpnStatus
    // Reconnecting keeps the figures visible so the meters do not blank during a brief drop. Every
    // other phase returns null.
    if (status.phase != VpnConnectionPhase.Connected && status.phase != VpnConnectionPhase.Reconnecting) return null
    val measured = liveMeasurement
    return LiveStats(
        uploadBytesPerSecond = measured?.uploadBytesPerSecond,
        downloadBytesPerSecond = measured?.downloadBytesPerSecond,
        // A positive measured ping, else a positive proxy delay.
        pingMillis = measured?.pingMillis?.takeIf { it > 0L }
            ?: status.proxyDelayMillis?.takeIf { it > 0L },
        connectedAtMillis = status.connectedAtMillis,
        sessionDownloadedBytes = measured?.sessionRxBytes,
        sessionUploadedBytes = measured?.sessionTxBytes,
    )
}

/**
 * The proof card's inputs, or null when no verified egress exists: the
 * egress country and the masked IP.
 */
fun VeldarioAppViewModel.exitProof(): ExitProof? {
    val egress = provenExit() ?: return null
    return ExitProof(
        countryCode = egress.countryCode,
        // Fallback label for a country without a name.
        countryName = countryCopy(egress.countryCode)
            ?: Copy("مسیر امن", "Secure route"),
        maskedIp = maskIp(egress.ip),
        verifiedAtMillis = egress.verifiedAtMillis,
    )
}

internal fun VeldarioAppViewModel.updateUi(): UpdateUi? = update.takeIf { it.enabled }?.let { state ->
    val pending = state.optional ?: state.mandatory
    UpdateUi(
        available = pending != null,
        mandatory = state.mandatory != null,
        versionLabel = pending?.versionName,
        downloading = state.downloading,
        progress = state.progress,
        ready = state.downloadedApk != null,
        failed = state.failed,
    )
}

/** Whether the update flow currently locks the app. */
val VeldarioAppViewModel.updateLocked: Boolean get() = update.locked

/**
 * The update pill, shown only in the Optional or Skipped update states
 * when a verdict with a latest release exists; null keeps it hidden.
 */
internal fun VeldarioAppViewModel.updatePill(): UpdatePillUi? {
    val lockState = update.lockState
    // Mandatory and any other lock state hide the pill; the pill only offers non-blocking updates.
    if (lockState != UpdateLockState.Optional && lockState != UpdateLockState.Skipped) return null
    val verdict = update.verdict ?: return null
    val release = verdict.latest ?: return null
    return UpdatePillUi(
        versionLabel = release.versionName.orEmpty(),
        versionsBehind = verdict.versionsBehind,
        skipped = lockState == UpdateLockState.Skipped,
        downloading = update.downloading,
        progress = update.progress,
        ready = update.downloadedApk != null,
    )
}

/**
 * The chosen location; null while unselected. The country is shown only
 * when servers are not in manual mode.
 */
fun VeldarioAppViewModel.selectedLocation(): LocationSummary? =
    selectedSubscription?.let { LocationSummary.from(it, automatic = !serversManualMode) }

fun VeldarioAppViewModel.selectedService(): ServiceSummary? =
    selectedSubscription?.let { subscription ->
        val summary = ServiceSummary.from(subscription)
        // A saved card name replaces the title.
        subscriptionCardName(subscription.id)
            ?.let { renamed -> summary.copy(name = renamed.resolve(language)) }
            ?: summary
    }

/**
 * Whether the selected service needs renewal; without a selection, the
 * renew candidate is checked instead.
 */
fun VeldarioAppViewModel.accountNeedsRenewal(): Boolean =
    (selectedSubscription
        ?: renewCandidate(uiState?.subscriptions ?: emptyList())?.first)
        ?.let { ServiceSummary.from(it).needsRenewal }
        ?: false

fun VeldarioAppViewModel.serviceSummaries(): List<ServiceSummary> =
    (uiState?.subscriptions ?: emptyList()).map { ServiceSummary.from(it) }

/** Unread notification count. */
fun VeldarioAppViewModel.unreadNotifications(): Int =
    notificationUnreadCount(uiState?.notifications ?: emptyList())

/** Looks up a subscription by its id. */
fun VeldarioAppViewModel.subscription(id: String?): Subscription? =
    id?.let { wanted -> uiState?.subscriptions?.firstOrNull { it.id == wanted } }
