/*
 * Tests account-screen rules: removing subscription cards with undo, the status verdict built from
 * time and data left, renewal detection against a baseline, and notification read state.
 * ImportedRepo delegates to SampleVeldarioRepository but replaces the dashboard's subscriptions,
 * group keys and notification with fixed values and records deletions. viewModel builds a real
 * VeldarioAppViewModel on a fresh folder after initialising PendingRemovals with that folder's
 * context. Tests that use a view model run on Dispatchers.Main and poll with await, while the
 * status and renewal rules are called directly with NOW.
 */
package com.veldario.vpn.ui.account

import androidx.lifecycle.viewModelScope
import com.veldario.vpn.core.data.DataStoreLocalAppPreferences
import com.veldario.vpn.core.data.SampleVeldarioRepository
import com.veldario.vpn.core.data.VeldarioRepository
import com.veldario.vpn.core.model.DashboardState
import com.veldario.vpn.core.model.ServiceHealth
import com.veldario.vpn.core.model.Subscription
import com.veldario.vpn.core.model.SubscriptionStatus
import com.veldario.vpn.core.model.VeldarioNotification
import com.veldario.vpn.core.model.VpnProtocol
import com.veldario.vpn.core.vpn.VpnConnectionPhase
import com.veldario.vpn.core.vpn.VpnConnectionSnapshot
import com.veldario.vpn.platform.Context
import com.veldario.vpn.ui.copy.AppLanguage
import com.veldario.vpn.ui.design.HxTone
import com.veldario.vpn.ui.model.ServiceSummary
import com.veldario.vpn.ui.renew.RenewalDetector
import com.veldario.vpn.ui.renew.RenewalTarget
import com.veldario.vpn.ui.shell.VeldarioAppViewModel
import com.veldario.vpn.ui.shell.dismissAnnouncement
import com.veldario.vpn.ui.shell.unreadNotifications
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.test.fail

/**
 * NOW is read once, so every sub and every rule call uses the same instant and day counts relative
 * to it are exact.
 */
private val NOW = System.currentTimeMillis()
/**
 * Milliseconds in one day.
 */
private const val DAY = 86_400_000L
/**
 * Decimal gigabyte in bytes; each sub gets a limit of 10 of these.
 */
private const val GB = 1_000_000_000L

/**
 * expiresAt is NOW plus whole days in epoch milliseconds, as a string. For example, daysLeft = -2
 * gives NOW - 172_800_000.
 */
private fun sub(
    id: String,
    daysLeft: Long,
    used: Long = 0L,
    status: SubscriptionStatus = SubscriptionStatus.Active,
) = Subscription(
    id = id, userId = "u", planId = "p", name = id, status = status, panelStatus = "active",
    subscriptionUrlPresent = true, expiresAt = (NOW + daysLeft * DAY).toString(),
    trafficLimitBytes = 10 * GB, trafficUsedBytes = used, region = "de",
    protocol = VpnProtocol.VlessReality, health = ServiceHealth.Healthy,
)

/** The sample backend with two imported links and one notification about the first. */
private class ImportedRepo(private val sample: SampleVeldarioRepository = SampleVeldarioRepository()) :
    VeldarioRepository by sample {
    // Records each group key passed to deleteSubscriptionGroup, in call order.
    val deleted = CopyOnWriteArrayList<String>()
    // manual-a ended two days ago and manual-b has 20 days left. It is a var so
    // deleteSubscriptionGroup can drop entries.
    var subs = listOf(sub("manual-a", -2), sub("manual-b", 20))
    // The notification targets manual-a and carries a plain-http call-to-action link.
    val note = VeldarioNotification(
        id = "n1", scope = "user", audience = "all", kind = "service", title = "Ended", detail = "Renew it",
        status = "sent", statusLabel = "Sent", severity = "warning", createdAt = "",
        targetType = "Subscription", targetId = "manual-a", ctaUrl = "http://plain.example",
    )

    // The group key of each subscription is derived from its id with the same pattern
    // deleteSubscriptionGroup matches against.
    override suspend fun dashboard(): DashboardState = sample.dashboard().copy(
        subscriptions = subs,
        notifications = listOf(note),
        subscriptionGroupKeys = subs.associate { it.id to "https://panel.example/${it.id}" },
    )

    override suspend fun deleteSubscriptionGroup(groupKey: String) {
        deleted += groupKey
        subs = subs.filterNot { "https://panel.example/${it.id}" == groupKey }
    }
}

class AccountRulesTest {
    private val models = mutableListOf<VeldarioAppViewModel>()

    @AfterTest
    fun tearDown() = models.forEach { it.viewModelScope.cancel() }

    private fun viewModel(repo: VeldarioRepository): VeldarioAppViewModel {
        val context = Context(Files.createTempDirectory("account").toFile())
        // PendingRemovals is called statically, so it is initialised with this view model's
        // context before the model is built.
        PendingRemovals.init(context)
        return VeldarioAppViewModel(
            context, repo, DataStoreLocalAppPreferences(context),
            statusFlow = MutableStateFlow(VpnConnectionSnapshot(VpnConnectionPhase.Disconnected)),
            loadPlan = { null }, clearPlan = {}, routeStatsSource = { emptyMap() }, backgroundSync = false,
        ).also { models += it }
    }

    /** The view model's own work runs on the window's thread, as in the app. */
    private fun onWindowThread(block: suspend CoroutineScope.() -> Unit) = runBlocking(Dispatchers.Main, block)

    private suspend fun await(what: String, done: () -> Boolean) {
        // The loop body evaluates to Unit, so withTimeoutOrNull yields null only on timeout, and
        // only then does fail run.
        withTimeoutOrNull(10_000) { while (!done()) delay(20) } ?: fail("no $what")
    }

    @Test
    fun removalHidesTheCardUndoRestoresItAndADismissedUndoRemovesItForGood() = onWindowThread {
        val repo = ImportedRepo()
        val vm = viewModel(repo)
        vm.loadDashboard()
        fun shown() = vm.subscriptionCards().map { it.id }
        assertEquals(listOf("manual-a", "manual-b"), shown())

        // The card disappears from subscriptionCards at once, while its group key waits in
        // PendingRemovals until the snackbar is resolved.
        vm.removeCardWithUndo(vm.subscriptionCards().first(), AppLanguage.En)
        assertEquals(listOf("manual-b"), shown())
        assertEquals(setOf("https://panel.example/manual-a"), PendingRemovals.keys())

        // performAction is the undo: the card returns, the pending key is cleared, and the
        // repository is never asked to delete.
        vm.snackbarHostState.currentSnackbarData!!.performAction()
        await("undo") { shown().size == 2 }
        assertEquals(listOf("manual-a", "manual-b"), shown())
        assertTrue(PendingRemovals.keys().isEmpty())
        assertTrue(repo.deleted.isEmpty())

        // The snackbar going away without an undo commits the removal.
        vm.removeCardWithUndo(vm.subscriptionCards().first(), AppLanguage.En)
        // After dismiss, the group key is passed to deleteSubscriptionGroup and PendingRemovals
        // empties.
        vm.snackbarHostState.currentSnackbarData!!.dismiss()
        await("removal") { PendingRemovals.keys().isEmpty() }
        assertEquals(listOf("https://panel.example/manual-a"), repo.deleted)
        assertEquals(listOf("manual-b"), shown())
        assertTrue(PendingRemovals.keys().isEmpty())
    }

    @Test
    fun theStatusShownFollowsTimeAndData() {
        // Each verdict is taken at NOW, the same instant used to set the expiry.
        fun verdict(s: Subscription) = ServiceSummary.from(s, NOW).verdict()
        val active = verdict(sub("a", 20))
        assertEquals(AccountCopy.statusActive, active.word)
        assertEquals(HxTone.Verified, active.tone)
        // Limited: little data or little time left.
        val lowData = verdict(sub("l", 20, used = 9 * GB))
        assertEquals(AccountCopy.statusSoon, lowData.word)
        assertEquals(HxTone.Caution, lowData.tone)
        assertTrue(lowData.message!!.en.startsWith("Only "))
        // Two days left is enough to give the ends-soon message.
        assertTrue(verdict(sub("t", 2)).message!!.en.startsWith("Ends in"))
        val expired = verdict(sub("e", -1))
        assertEquals(AccountCopy.statusExpired, expired.word)
        assertEquals(HxTone.Alert, expired.tone)
        // Usage equal to the 10 GB limit gives out of data even with 20 days left.
        assertEquals(AccountCopy.statusOutOfData, verdict(sub("d", 20, used = 10 * GB)).word)
        // Disabled wins over expired.
        assertEquals(AccountCopy.statusDisabled, verdict(sub("x", -1, status = SubscriptionStatus.Disabled)).word)
    }

    @Test
    fun aRenewalIsMeasuredAgainstTheBaselineTakenAtHandOff() {
        val lapsed = sub("s1", -10)
        // The baseline is taken from the plan that lapsed 10 days ago, measured at NOW, with s2
        // allowed as a sibling of s1.
        val target = RenewalTarget("s1", setOf("s1", "s2"), RenewalDetector.baseline(lapsed, NOW))
        // A lapsed plan counts its new time from now, not from the old expiry.
        assertEquals(30L, RenewalDetector.find(target, listOf(sub("s1", 30)), NOW)?.addedDays)
        // An unchanged plan shows no renewal.
        assertNull(RenewalDetector.find(target, listOf(lapsed), NOW))
        // Only when the id itself is gone does a sibling count, reported under the target's id.
        assertEquals("s1", RenewalDetector.find(target, listOf(sub("s2", 30)), NOW)?.subscriptionId)
        // While s1 is still listed, the renewed sibling s2 is ignored.
        assertNull(RenewalDetector.find(target, listOf(lapsed, sub("s2", 30)), NOW))

        // The baseline has 9 GB used. The later s3 has 0 used and the same expiry, so 9 GB of data
        // is added and addedDays is null.
        val low = sub("s3", 10, used = 9 * GB)
        val topUp = RenewalDetector.find(
            RenewalTarget("s3", setOf("s3"), RenewalDetector.baseline(low, NOW)), listOf(sub("s3", 10)), NOW,
        )
        assertEquals(9 * GB, topUp?.addedDataBytes)
        assertNull(topUp?.addedDays)
    }

    @Test
    fun openingANotificationMarksItRead() = onWindowThread {
        val vm = viewModel(ImportedRepo())
        vm.loadDashboard()
        // ImportedRepo serves exactly one notification, so single succeeds.
        val item = vm.notificationItems(AppLanguage.En).single()
        assertFalse(item.read)
        assertEquals(1, vm.unreadNotifications())
        // Linked to the ended subscription, and a plain-http link is not offered.
        assertEquals("manual-a", item.subscriptionId)
        // The linked subscription manual-a has ended, so the item is flagged as needing renewal.
        assertTrue(item.subscriptionNeedsRenewal)
        assertNull(item.ctaUrl)

        // What the detail screen's onMarkRead does for an unread item.
        vm.dismissAnnouncement(item.id)
        // dismissAnnouncement marks the item read and brings the unread count from 1 to 0.
        assertTrue(vm.notificationItems(AppLanguage.En).single().read)
        assertEquals(0, vm.unreadNotifications())
    }
}
