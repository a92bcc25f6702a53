/*
 * Checks how connection inputs become what the app shows. QuickAccessCopy maps raw engine
 * snapshots for the tray, and ConnectionStateReducer.reduce maps ConnectionInputs to a state, tap
 * action, disabled reason, error kind and tone. ConnectionCopy then turns a ConnectionStatus into
 * titles, sentences and actions. The reduce helper starts from ConnectionInputs with only the
 * phase set and applies f to change fields, so each assertion sets only the inputs it is about and
 * priorities show up as one input winning over another.
 */
package com.veldario.vpn.ui.connection

import com.veldario.vpn.core.vpn.VerifiedEgress
import com.veldario.vpn.core.vpn.VpnConnectionPhase
import com.veldario.vpn.core.vpn.VpnConnectionSnapshot
import com.veldario.vpn.ui.copy.AppLanguage
import com.veldario.vpn.ui.design.HxTone
import kotlin.test.Test
import kotlin.test.assertEquals

class ConnectionStateReducerTest {
    /**
     * By default f leaves the inputs as they are, so a call with only a phase checks that phase's
     * defaults.
     */
    private fun reduce(phase: VpnConnectionPhase, f: (ConnectionInputs) -> ConnectionInputs = { it }) =
        ConnectionStateReducer.reduce(f(ConnectionInputs(phase)))

    @Test
    fun engineSnapshotBecomesTheWordAndTapTheTrayShows() {
        val up = VpnConnectionSnapshot(VpnConnectionPhase.Connected)
        // A Connected snapshot without a verified egress reads as Verifying. Adding a
        // VerifiedEgress turns the word into Connected.
        assertEquals(ConnectionState.Verifying, QuickAccessCopy.statusOf(up).state)
        assertEquals("Verifying", QuickAccessCopy.statusWord(up, AppLanguage.En))
        val proven = up.copy(verifiedEgress = VerifiedEgress("203.0.113.7", "DE", "Germany", 1L))
        assertEquals("Connected", QuickAccessCopy.statusWord(proven, AppLanguage.En))
        val armed = VpnConnectionSnapshot(VpnConnectionPhase.Reconnecting, killSwitchArmed = true)
        // Reconnecting with the kill switch armed shows as KillSwitchBlocked rather than as
        // reconnecting.
        assertEquals(ConnectionState.KillSwitchBlocked, QuickAccessCopy.statusOf(armed).state)
        val down = VpnConnectionSnapshot(VpnConnectionPhase.Failed, error = "VPN permission denied")
        // The error text of a failed snapshot is mapped to ErrorKind.PermissionDenied.
        assertEquals(ErrorKind.PermissionDenied, QuickAccessCopy.statusOf(down).errorKind)
        assertEquals(ConnectTapAction.Connect, QuickAccessCopy.statusOf(VpnConnectionSnapshot(VpnConnectionPhase.Disconnected)).tapAction)
    }

    @Test
    fun livePhasesMapToTheirStatesAndTaps() {
        // reduce gives Connected only when exitVerified is true, but the tap is Disconnect either
        // way.
        assertEquals(ConnectionState.Connected, reduce(VpnConnectionPhase.Connected) { it.copy(exitVerified = true) }.state)
        assertEquals(ConnectTapAction.Disconnect, reduce(VpnConnectionPhase.Connected).tapAction)
        // A pending Preparing takes over the Connecting state. Without it, Connecting offers
        // Cancel.
        assertEquals(ConnectionState.Preparing, reduce(VpnConnectionPhase.Connecting) { it.copy(pending = PendingConnect.Preparing) }.state)
        val connecting = reduce(VpnConnectionPhase.Connecting)
        assertEquals(ConnectionState.Connecting to ConnectTapAction.Cancel, connecting.state to connecting.tapAction)
        // While disconnecting, no tap action is offered.
        assertEquals(ConnectTapAction.None, reduce(VpnConnectionPhase.Disconnecting).tapAction)
        assertEquals(ConnectionState.Choosing, reduce(VpnConnectionPhase.Disconnected) { it.copy(pending = PendingConnect.Choosing) }.state)
    }

    @Test
    fun idleProblemsFollowTheirPriority() {
        // Loading wins over missing subscriptions: the reason is Loading and there is nothing to
        // tap.
        val loading = reduce(VpnConnectionPhase.Disconnected) { it.copy(loading = true, hasSubscriptions = false) }
        assertEquals(DisabledReason.Loading to ConnectTapAction.None, loading.disabledReason to loading.tapAction)
        assertEquals(ConnectionState.NeedsSubscription, reduce(VpnConnectionPhase.Disconnected) { it.copy(hasSubscriptions = false) }.state)
        // A blocked account wins over an expired selection and offers OpenHelp.
        val blocked = reduce(VpnConnectionPhase.Disconnected) { it.copy(accountBlocked = true, selectedExpired = true) }
        assertEquals(DisabledReason.AccountBlocked to ConnectTapAction.OpenHelp, blocked.disabledReason to blocked.tapAction)
        val expired = reduce(VpnConnectionPhase.Disconnected) { it.copy(selectedExpired = true) }
        // An expired selection disables the button with the Alert tone and offers Renew.
        assertEquals(Triple(ConnectionState.Disabled, DisabledReason.Expired, HxTone.Alert), Triple(expired.state, expired.disabledReason, expired.tone))
        assertEquals(ConnectTapAction.Renew, expired.tapAction)
        // With no usable selection, the nothingStartable reason is used when given; otherwise the
        // reason falls back to NoServer.
        val pool = reduce(VpnConnectionPhase.Disconnected) { it.copy(hasUsableSelection = false, nothingStartable = DisabledReason.OutOfData) }
        assertEquals(DisabledReason.OutOfData, pool.disabledReason)
        assertEquals(DisabledReason.NoServer, reduce(VpnConnectionPhase.Disconnected) { it.copy(hasUsableSelection = false) }.disabledReason)
    }

    @Test
    fun failuresSplitIntoErrorKindsAndPlainFailed() {
        // An offline device wins over a service error and offers network settings.
        val offline = reduce(VpnConnectionPhase.Failed) { it.copy(deviceOffline = true, serviceError = "unauthorized") }
        assertEquals(ErrorKind.Offline to ConnectTapAction.OpenNetworkSettings, offline.errorKind to offline.tapAction)
        // This service error text counts as a rejected subscription.
        assertEquals(ErrorKind.SubscriptionRejected, reduce(VpnConnectionPhase.Failed) { it.copy(serviceError = "Authentication failed") }.errorKind)
        // An error text with no matching kind gives plain Failed with Retry.
        val plain = reduce(VpnConnectionPhase.Failed) { it.copy(serviceError = "timeout") }
        assertEquals(ConnectionState.Failed to ConnectTapAction.Retry, plain.state to plain.tapAction)
    }

    @Test
    fun copyFollowsThePhase() {
        // The route attempt and total appear in the sentence. The secondary action pairs the wing
        // label with Cancel.
        val trying = ConnectionCopy.of(ConnectionStatus(ConnectionState.Connecting, routeAttempt = 2, routeTotal = 4))
        assertEquals("Connecting…", trying.title.en)
        assert("route 2 of 4" in trying.sentence.en)
        assertEquals(CopyAction(trying.wingActionLabel, ConnectTapAction.Cancel), trying.secondary)
        // An expired Disabled status makes Renew the primary action.
        val expired = ConnectionCopy.of(ConnectionStatus(ConnectionState.Disabled, disabledReason = DisabledReason.Expired))
        assertEquals(ConnectTapAction.Renew, expired.primary?.action)
        assertEquals("Expired", expired.statusWord.en)
    }
}
