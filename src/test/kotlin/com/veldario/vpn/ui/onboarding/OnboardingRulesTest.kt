/*
 * Checks the onboarding rules in five areas. These are the priority resolveAppGate uses to pick a
 * gate from GateInputs, which pasted text serviceImportReferenceForSubmit turns into a link, how
 * import exceptions map to copy, the preview's validity label and add-and-connect offer, and a
 * real view model importing from the sheet. models collects each view model a test builds, so
 * tearDown can cancel every scope.
 */
package com.veldario.vpn.ui.onboarding

import androidx.lifecycle.viewModelScope
import com.veldario.vpn.core.data.DataStoreLocalAppPreferences
import com.veldario.vpn.core.data.SampleVeldarioRepository
import com.veldario.vpn.core.data.SubscriptionImportErrorReason
import com.veldario.vpn.core.data.SubscriptionImportException
import com.veldario.vpn.core.data.VeldarioRepository
import com.veldario.vpn.core.model.ImportPreview
import com.veldario.vpn.core.model.VpnProfile
import com.veldario.vpn.core.network.serviceImportReferenceForSubmit
import com.veldario.vpn.core.vpn.VpnConnectionPhase
import com.veldario.vpn.core.vpn.VpnConnectionSnapshot
import com.veldario.vpn.platform.Context
import com.veldario.vpn.ui.copy.AppLanguage
import com.veldario.vpn.ui.shell.AppGate
import com.veldario.vpn.ui.shell.GateInputs
import com.veldario.vpn.ui.shell.VeldarioAppViewModel
import com.veldario.vpn.ui.shell.resolveAppGate
import java.io.IOException
import java.net.UnknownHostException
import java.nio.file.Files
import javax.net.ssl.SSLException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue

/** The sample backend without connect profiles, so the speed test an import starts probes no server. */
private class NoProfileRepo(private val sample: SampleVeldarioRepository = SampleVeldarioRepository()) :
    VeldarioRepository by sample {
    /**
     * Every profile request fails with IOException. The sheet import in the last test must still
     * come back Added.
     */
    override suspend fun vpnProfile(subscriptionId: String): VpnProfile = throw IOException("no profiles here")
}

class OnboardingRulesTest {
    /**
     * Every view model a test builds is added here, so tearDown cancels its scope.
     */
    private val models = mutableListOf<VeldarioAppViewModel>()
    /**
     * A baseline of inputs that resolves to Ready. Each case copies it and changes two inputs;
     * welcomePending, pairPending and signInRequested are left at their defaults.
     */
    private val ready = GateInputs(
        rooted = false, preferencesLoaded = true, languageChosen = true, dashboardLoaded = true,
        dashboardFailed = false, mandatoryUpdate = false, tutorialPending = false,
    )

    @AfterTest
    fun tearDown() = models.forEach { it.viewModelScope.cancel() }

    @Test
    fun eachGateComesFromItsInputsInPriorityOrder() {
        // Each case sets two inputs to show which one wins. Rooted beats unloaded preferences,
        // which beat an unchosen language, which beats a mandatory update. The update beats a
        // failed dashboard, which beats one not yet loaded. A pending pair beats the tutorial,
        // which beats welcome.
        assertEquals(AppGate.Ready, resolveAppGate(ready))
        assertEquals(AppGate.Welcome, resolveAppGate(ready.copy(welcomePending = true)))
        assertEquals(AppGate.Tutorial, resolveAppGate(ready.copy(welcomePending = true, tutorialPending = true)))
        assertEquals(AppGate.SignIn, resolveAppGate(ready.copy(tutorialPending = true, pairPending = true)))
        // A sign-in request does not skip Loading while the dashboard is still loading.
        assertEquals(AppGate.Loading, resolveAppGate(ready.copy(dashboardLoaded = false, signInRequested = true)))
        assertEquals(AppGate.SignIn, resolveAppGate(ready.copy(dashboardLoaded = false, dashboardFailed = true)))
        assertEquals(AppGate.UpdateRequired, resolveAppGate(ready.copy(dashboardLoaded = false, dashboardFailed = true, mandatoryUpdate = true)))
        assertEquals(AppGate.Language, resolveAppGate(ready.copy(languageChosen = false, mandatoryUpdate = true)))
        assertEquals(AppGate.Loading, resolveAppGate(ready.copy(preferencesLoaded = false, languageChosen = false)))
        assertEquals(AppGate.RootBlocked, resolveAppGate(ready.copy(rooted = true, preferencesLoaded = false)))
    }

    @Test
    fun aLinkOutsideTheBrandsHostsNeedsASubscriptionPath() {
        // Leading words and surrounding spaces are dropped, and the link inside is returned.
        assertEquals(
            "https://panel.veldario.com/sub/abc123",
            serviceImportReferenceForSubmit("  copy this: https://panel.veldario.com/sub/abc123 "),
        )
        // Outside the brand's hosts only an https /sub/<token> link on the default port passes.
        assertEquals("https://other.example/sub/abc", serviceImportReferenceForSubmit("https://other.example/sub/abc"))
        // A foreign host whose path is not /sub/ is refused.
        assertNull(serviceImportReferenceForSubmit("https://other.example/login"))
        // A foreign host on a non-default port is refused even with a /sub/ path.
        assertNull(serviceImportReferenceForSubmit("https://other.example:8443/sub/abc"))
        // Plain http is refused even on the brand's own host.
        assertNull(serviceImportReferenceForSubmit("http://panel.veldario.com/sub/abc123"))
    }

    @Test
    fun importFailuresMapToTheirCopy() {
        // assertSame shows the shared copy object itself is returned. UnknownHostException maps to
        // the panel-unreachable copy, SSLException to the secure-failure copy, and any other
        // exception to the generic failure.
        assertSame(OnboardingCopy.importUntrusted, importFailureCopy(SubscriptionImportException(SubscriptionImportErrorReason.UntrustedSource)))
        assertSame(OnboardingCopy.importNoServers, importFailureCopy(SubscriptionImportException(SubscriptionImportErrorReason.EmptyResponse)))
        assertSame(OnboardingCopy.importPanelUnreachable, importFailureCopy(UnknownHostException()))
        assertSame(OnboardingCopy.importSecureFailed, importFailureCopy(SSLException("x")))
        assertSame(OnboardingCopy.importFailed, importFailureCopy(IllegalStateException()))
    }

    @Test
    fun previewValidityAndTheConnectOffer() {
        // A fixed now, in epoch milliseconds, keeps every label independent of the real clock.
        val now = 1_700_000_000_000L
        // A past expiry gives the expired copy with true as the second value; unparseable text
        // gives false.
        assertEquals(OnboardingCopy.importPreviewExpired.resolve(AppLanguage.En) to true, validityLabel("2023-01-01T00:00:00Z", AppLanguage.En, now))
        assertFalse(validityLabel("not a date", AppLanguage.En, now).second)
        // 129,600,000 ms is 36 hours after now, and the only digit in the label is 2, so a day and
        // a half is shown as 2.
        assertEquals(validityLabel(java.time.Instant.ofEpochMilli(now + 129_600_000L).toString(), AppLanguage.En, now).first.filter(Char::isDigit), "2")
        val good = ImportPreview("Home", 3, "", "panel.veldario.com")
        // Without firstRun there is no offer. With firstRun the offer appears for a good preview
        // and even while the preview is loading, but not when the preview has no servers or has
        // expired.
        assertFalse(addsAndConnects(ImportSheetState(preview = ImportPreviewState.Ready(good))))
        assertTrue(addsAndConnects(ImportSheetState(firstRun = true, preview = ImportPreviewState.Ready(good))))
        assertTrue(addsAndConnects(ImportSheetState(firstRun = true, preview = ImportPreviewState.Loading)))
        assertFalse(addsAndConnects(ImportSheetState(firstRun = true, preview = ImportPreviewState.Ready(good.copy(serverCount = 0)))))
        assertFalse(addsAndConnects(ImportSheetState(firstRun = true, preview = ImportPreviewState.Ready(good.copy(expiresAt = "2023-01-01T00:00:00Z")))))
    }

    @Test
    fun theSheetImportsABrandLinkAndRefusesAForeignHost() = runBlocking(Dispatchers.Main) {
        // On the window's thread, as the sheet calls it.
        val context = Context(Files.createTempDirectory("onboarding").toFile())
        // Self-update and background sync are both off for this model.
        val vm = VeldarioAppViewModel(
            context,
            NoProfileRepo(),
            DataStoreLocalAppPreferences(context),
            statusFlow = MutableStateFlow(VpnConnectionSnapshot(VpnConnectionPhase.Disconnected)),
            loadPlan = { null },
            clearPlan = {},
            routeStatsSource = { emptyMap() },
            selfUpdateEnabled = false,
            backgroundSync = false,
        ).also { models += it }
        // The reload must report success before any import is tried.
        assertTrue(vm.reloadNow(true))
        // A foreign host without a subscription path fails, and nothing is recorded as added.
        val refused = vm.importFromSheet("https://other.example/login", null)
        assertIs<ImportOutcome.Failed>(refused)
        assertNull(vm.onboardingIntents.lastAddedId)
        // A brand-host link with a name comes back Added even though every profile request fails.
        assertSame(ImportOutcome.Added, vm.importFromSheet("https://panel.veldario.com/sub/abc123", "Home"))
    }
}
