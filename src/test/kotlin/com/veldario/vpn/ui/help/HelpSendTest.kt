/*
 * Drives help sends through the real app view model and checks what reaches the repository.
 * TicketRepo wraps the sample repository and records each draft passed to createSupportTicket, so
 * the tests can compare notes, error types and screenshots. Each test runs on Dispatchers.Main
 * through onWindowThread, loads the dashboard to get the ticket services, calls sendHelp and then
 * polls the draft's send state with await. tearDown cancels the view model's scope after each
 * test.
 */
package com.veldario.vpn.ui.help

import androidx.lifecycle.viewModelScope
import com.veldario.vpn.core.data.DataStoreLocalAppPreferences
import com.veldario.vpn.core.data.SampleVeldarioRepository
import com.veldario.vpn.core.data.VeldarioRepository
import com.veldario.vpn.core.model.SupportAttachment
import com.veldario.vpn.core.model.SupportDraft
import com.veldario.vpn.core.model.SupportTicket
import com.veldario.vpn.core.vpn.VpnConnectionPhase
import com.veldario.vpn.core.vpn.VpnConnectionSnapshot
import com.veldario.vpn.platform.Context
import com.veldario.vpn.ui.shell.VeldarioAppViewModel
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
import kotlin.test.assertTrue
import kotlin.test.fail

/** The sample backend, recording every ticket it is asked to open. */
private class TicketRepo(private val sample: SampleVeldarioRepository = SampleVeldarioRepository()) :
    VeldarioRepository by sample {
    /**
     * A copy-on-write list lets the side that records drafts and the side that asserts on them
     * share the list without locking.
     */
    val drafts = CopyOnWriteArrayList<SupportDraft>()
    /**
     * Delegates to the sample backend first and records the draft only after that call returns, so
     * a create that throws records nothing.
     */
    override suspend fun createSupportTicket(draft: SupportDraft): SupportTicket =
        sample.createSupportTicket(draft).also { drafts += draft }
}

/** Sends run in the real view model on the window's thread; its background loops stop with it. */
class HelpSendTest {
    /**
     * Each test instance gets a fresh temporary directory, so preferences written by one test are
     * not seen by another.
     */
    private val context = Context(Files.createTempDirectory("help").toFile())
    private val repo = TicketRepo()
    /**
     * The model is built with a fixed Disconnected status, no stored plan, empty route stats and
     * backgroundSync off.
     */
    private val vm = VeldarioAppViewModel(
        context, repo, DataStoreLocalAppPreferences(context),
        statusFlow = MutableStateFlow(VpnConnectionSnapshot(VpnConnectionPhase.Disconnected)),
        loadPlan = { null }, clearPlan = {}, routeStatsSource = { emptyMap() }, backgroundSync = false,
    )

    @AfterTest
    fun tearDown() = vm.viewModelScope.cancel()

    /**
     * runBlocking holds the test thread until the body and its children finish, so a failed
     * assertion inside fails the test.
     */
    private fun onWindowThread(block: suspend CoroutineScope.() -> Unit) = runBlocking(Dispatchers.Main, block)

    /**
     * Polls done every 20 ms for up to 10 seconds. If done is still false, withTimeoutOrNull
     * yields null and fail reports "no <what>". Because delay suspends, other work on the main
     * dispatcher, such as the send coroutine, can run between polls.
     */
    private suspend fun await(what: String, done: () -> Boolean) {
        withTimeoutOrNull(10_000) { while (!done()) delay(20) } ?: fail("no $what")
    }

    /**
     * Every test draft has attachDetails switched off, and its note is set as given, untrimmed.
     */
    private fun draft(note: String) = HelpDraft().apply { this.note = note; attachDetails = false }

    @Test
    fun aTicketIsOpenedWithAndWithoutAScreenshot() = onWindowThread {
        // The dashboard is loaded before ticketServices is read, and that list must be non-empty
        // before any send.
        vm.loadDashboard()
        val services = vm.ticketServices()
        assertTrue(services.isNotEmpty())

        // The note is padded with spaces and the category is Connection. The recorded draft shows
        // the note trimmed and the errorType "connection".
        val plain = draft(" It drops every hour ").apply { category = HelpCategory.Connection }
        vm.sendHelp(context, plain, ticketChannel = true, services = services, network = null)
        // Sends run one after the other: the second starts only once the first reaches Sent, so
        // repo.drafts is in send order.
        await("first ticket") { plain.send is HelpSendState.Sent }
        val shot = SupportAttachment("windows-support-screenshot", "shot.png", "image/png", byteArrayOf(1, 2, 3))
        // No category is set on this draft, and its recorded errorType comes out as "other".
        val withShot = draft("See the picture").apply { screenshot = shot }
        vm.sendHelp(context, withShot, ticketChannel = true, services = services, network = null)
        await("second ticket") { withShot.send is HelpSendState.Sent }

        // Both sends end with the id that the sample backend returns for a new ticket.
        assertEquals(HelpSendState.Sent("ticket-new"), plain.send)
        assertEquals(HelpSendState.Sent("ticket-new"), withShot.send)
        assertEquals(listOf("It drops every hour", "See the picture"), repo.drafts.map { it.note })
        assertEquals(listOf("connection", "other"), repo.drafts.map { it.errorType })
        // Only the second draft carries the screenshot to the repository; the first sends none.
        assertEquals(listOf(null, shot), repo.drafts.map { it.screenshot })
        // A sent message is cleared, screenshot included.
        assertEquals("", withShot.note)
        assertEquals(null, withShot.screenshot)
    }

    @Test
    fun aMessageWrittenOfflineWaitsAndIsSentOnceWhenTheDeviceIsBack() = onWindowThread {
        vm.loadDashboard()
        val services = vm.ticketServices()
        // Marks the device offline before the send, so sendHelp queues the draft instead of
        // reaching the repository.
        vm.onDeviceOnlineChanged(false)
        val queued = draft("Sent from the train")
        vm.sendHelp(context, queued, ticketChannel = true, services = services, network = null)
        // The same draft is sent twice while offline. The check after coming online shows that
        // only one ticket results.
        vm.sendHelp(context, queued, ticketChannel = true, services = services, network = null)
        assertEquals(HelpSendState.Queued, queued.send)
        // The state is Queued as soon as sendHelp returns, with nothing recorded yet.
        assertTrue(repo.drafts.isEmpty())

        // The app's own snapshot notifier wakes the queued send.
        vm.onDeviceOnlineChanged(true)
        await("queued ticket") { queued.send is HelpSendState.Sent }
        assertEquals(HelpSendState.Sent("ticket-new"), queued.send)
        // Exactly one ticket, despite the two sendHelp calls on the queued draft.
        assertEquals(1, repo.drafts.size)
    }
}
