/*
 * Holds one process-wide VPN connection status as a StateFlow that observers collect and callers
 * update through phase-named methods. Phase methods build a fresh snapshot, so any field they are
 * not given falls back to its default. The update methods copy the current snapshot instead, and
 * they write only when the phase is Connected on the same profile id. Labels and reasons pass
 * through the redactor and are cut to a maximum length before they are stored.
 */
package com.veldario.vpn.core.vpn

import com.veldario.vpn.core.model.VpnProfile
import com.veldario.vpn.core.network.VeldarioRedactor
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object VeldarioVpnStatusStore {
    /**
     * Starts as Disconnected, with every other field left at its default.
     */
    private val snapshotsFlow = MutableStateFlow(VpnConnectionSnapshot(phase = VpnConnectionPhase.Disconnected))
    val snapshots: StateFlow<VpnConnectionSnapshot> = snapshotsFlow.asStateFlow()

    /**
     * Returns the current value directly, for callers that are not collecting the flow.
     */
    fun snapshot(): VpnConnectionSnapshot = snapshotsFlow.value

    fun connecting(
        profile: VpnProfile,
        routeAttempt: Int? = null,
        routeTotal: Int? = null,
        reason: String? = null
    ) {
        // Building a new snapshot drops any earlier failure, egress, delay and connected time. The
        // reason is redacted first and then cut to 160 characters.
        snapshotsFlow.value = VpnConnectionSnapshot(
            phase = VpnConnectionPhase.Connecting,
            profileId = profile.id,
            subscriptionId = profile.subscriptionId,
            label = profile.label.safeStatusLabel(),
            reason = reason?.let(VeldarioRedactor::redact)?.take(MAX_ERROR_LENGTH),
            routeAttempt = routeAttempt,
            routeTotal = routeTotal,
        )
    }

    fun reconnecting(
        profile: VpnProfile,
        reason: String? = null,
        killSwitchArmed: Boolean = false,
        routeAttempt: Int? = null,
        routeTotal: Int? = null
    ) {
        // A failure carries over only if the phase is already Reconnecting. The first reconnect
        // after Connected starts with no failure, while repeated reconnects keep the one set by
        // reportFailure.
        val current = snapshotsFlow.value
        snapshotsFlow.value = VpnConnectionSnapshot(
            phase = VpnConnectionPhase.Reconnecting,
            profileId = profile.id,
            subscriptionId = profile.subscriptionId,
            label = profile.label.safeStatusLabel(),
            reason = reason?.let(VeldarioRedactor::redact)?.take(MAX_ERROR_LENGTH),
            killSwitchArmed = killSwitchArmed,
            routeAttempt = routeAttempt,
            routeTotal = routeTotal,
            failure = (current.failure.takeIf { current.phase == VpnConnectionPhase.Reconnecting }),
        )
    }

    // Attaches a failure to the current snapshot while reconnecting or failed,
    // keeping its phase.
    fun reportFailure(failure: ConnectFailure?) {
        val current = snapshotsFlow.value
        // In any other phase the failure is dropped rather than stored for later.
        if (current.phase != VpnConnectionPhase.Reconnecting && current.phase != VpnConnectionPhase.Failed) return
        if (current.failure == failure) return
        snapshotsFlow.value = current.copy(failure = failure)
    }

    /**
     * A null profile leaves the id, subscription and label null.
     */
    fun disconnecting(profile: VpnProfile?) {
        snapshotsFlow.value = VpnConnectionSnapshot(
            phase = VpnConnectionPhase.Disconnecting,
            profileId = profile?.id,
            subscriptionId = profile?.subscriptionId,
            label = profile?.label?.safeStatusLabel(),
        )
    }

    fun connected(profile: VpnProfile, connectedAtMillis: Long = System.currentTimeMillis()) {
        // If the phase is already Connected on the same profile, the original start time is kept.
        // For example, a first call at 1000 and a second at 5000 still store 1000. Coming from
        // Reconnecting or switching profiles records the new time instead.
        val current = snapshotsFlow.value
        snapshotsFlow.value = VpnConnectionSnapshot(
            phase = VpnConnectionPhase.Connected,
            profileId = profile.id,
            subscriptionId = profile.subscriptionId,
            label = profile.label.safeStatusLabel(),
            connectedAtMillis = current.connectedAtMillis
                ?.takeIf { current.phase == VpnConnectionPhase.Connected && current.profileId == profile.id }
                ?: connectedAtMillis
        )
    }

    fun updateProxyDelay(profile: VpnProfile, delayMillis: Long) {
        val current = snapshotsFlow.value
        // A delay for another profile, or one reported outside Connected, is discarded.
        if (current.phase == VpnConnectionPhase.Connected && current.profileId == profile.id && current.proxyDelayMillis != delayMillis) {
            snapshotsFlow.value = current.copy(proxyDelayMillis = delayMillis)
        }
    }

    // Drops the verified egress until the exit is verified again.
    fun exitNeedsReverifying() {
        val current = snapshotsFlow.value
        // Skips the write when there is no egress to clear.
        if (current.verifiedEgress == null) return
        snapshotsFlow.value = current.copy(verifiedEgress = null)
    }

    // Records the verified exit for the connected profile.
    fun updateVerifiedEgress(profile: VpnProfile, egress: VerifiedEgress) {
        val current = snapshotsFlow.value
        if (current.phase == VpnConnectionPhase.Connected && current.profileId == profile.id &&
            current.verifiedEgress != egress
        ) {
            snapshotsFlow.value = current.copy(verifiedEgress = egress)
        }
    }

    // A missing or blank ip only flags the existing egress as needing re-verification;
    // otherwise the egress is updated in place.
    fun updateExitIp(
        profile: VpnProfile,
        ip: String?,
        ipCountryCode: String? = null,
        previousIp: String? = null,
    ) {
        val current = snapshotsFlow.value
        if (current.phase == VpnConnectionPhase.Connected && current.profileId == profile.id) {
            // IP updates only adjust an egress that updateVerifiedEgress has already recorded.
            // Without one, nothing happens.
            val base = current.verifiedEgress ?: return
            val updated = if (ip.isNullOrBlank()) {
                // The old ip and country are kept, and only the unavailable flag is set.
                base.copy(ipUnavailable = true)
            } else {
                base.copy(
                    ip = ip,
                    ipCountryCode = ipCountryCode,
                    previousIp = previousIp,
                    ipUnavailable = false,
                )
            }
            // Writes only on a real change, so repeated identical reports do not replace the
            // snapshot.
            if (updated != base) {
                snapshotsFlow.value = current.copy(verifiedEgress = updated)
            }
        }
    }

    // Records (or clears, with null) the speed of a faster server for the connected profile.
    fun updateFasterServerHint(profile: VpnProfile, bestKbps: Long?) {
        val current = snapshotsFlow.value
        if (current.phase == VpnConnectionPhase.Connected && current.profileId == profile.id &&
            current.fasterServerBestKbps != bestKbps
        ) {
            snapshotsFlow.value = current.copy(fasterServerBestKbps = bestKbps)
        }
    }

    /**
     * The reason is required here and is stored as error, not reason. It is always redacted and
     * cut to 160 characters.
     */
    fun failed(profile: VpnProfile?, reason: String, failure: ConnectFailure? = null) {
        snapshotsFlow.value = VpnConnectionSnapshot(
            phase = VpnConnectionPhase.Failed,
            profileId = profile?.id,
            subscriptionId = profile?.subscriptionId,
            label = profile?.label?.safeStatusLabel(),
            error = VeldarioRedactor.redact(reason).take(MAX_ERROR_LENGTH),
            failure = failure,
        )
    }

    fun serviceStopped(profile: VpnProfile?) {
        val current = snapshotsFlow.value
        // Stops for a null or different profile are ignored. This keeps a late stop from an older
        // profile from wiping the status of the current one.
        if (profile == null || current.profileId != profile.id) return

        when (current.phase) {
            VpnConnectionPhase.Connecting,
            VpnConnectionPhase.Reconnecting,
            VpnConnectionPhase.Disconnecting,
            VpnConnectionPhase.Connected -> disconnected()
            // Failed is kept so the error stays visible after the service ends. Disconnected needs
            // no change.
            VpnConnectionPhase.Disconnected,
            VpnConnectionPhase.Failed -> Unit
        }
    }

    fun disconnected() {
        // Resets the status to the same empty state it starts with.
        snapshotsFlow.value = VpnConnectionSnapshot(phase = VpnConnectionPhase.Disconnected)
    }

    /**
     * Redacts the label first, then trims it, then keeps at most 80 characters.
     */
    private fun String.safeStatusLabel(): String =
        VeldarioRedactor.redact(this).trim().take(MAX_LABEL_LENGTH)

    private const val MAX_LABEL_LENGTH = 80
    private const val MAX_ERROR_LENGTH = 160
}
