package com.veldario.vpn.core.supportinbox

import com.veldario.vpn.core.bugreport.BugReportApp
import com.veldario.vpn.core.bugreport.BugReportBody
import com.veldario.vpn.core.bugreport.BugReportOutcome
import com.veldario.vpn.core.bugreport.BugReportState
import com.veldario.vpn.core.bugreport.BugReportTransport
import kotlinx.coroutines.test.runTest
import stubs.backend.BackendStandIn
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue

class SupportInboxClientTest {
    private val server = BackendStandIn.Server(0, false)
    private val live = SupportInboxClient.transport
    private val key = ReplyKeys.newKey()
    private lateinit var threadId: String

    @BeforeTest
    fun openThread() = runTest {
        // The client's fixed origin is pointed at the stand-in; the rest of the path is the app's own.
        SupportInboxClient.transport = { url, body ->
            live(url.replace("https://app.service.example", "http://127.0.0.1:${server.port}"), body)
        }
        val report = BugReportBody(
            reportId = "r1", category = "other", message = "my report", includeLogs = false,
            app = BugReportApp(brand = "wedbaz", appVersion = "3.0.2", versionCode = 690, installId = "inst",
                osVersion = "10", deviceModel = "pc", locale = "en"),
            state = BugReportState("disconnected"), replyKey = key,
        )
        val endpoint = "http://127.0.0.1:${server.port}/api/v0/apps/wedbaz/support-report"
        threadId = assertIs<BugReportOutcome.Delivered>(BugReportTransport(endpoint).deliver(report)).threadId!!
    }

    @AfterTest
    fun stop() {
        SupportInboxClient.transport = live
        server.close()
    }

    @Test
    fun inboxShowsSupportAnswer() = runTest {
        server.answerThread(threadId, "try another location")
        val ok = assertIs<InboxResult.Ok>(SupportInboxClient.inbox("inst", listOf(threadId to key)))
        val thread = ok.threads.single()
        assertEquals("answered", thread.status)
        assertEquals(listOf("me", "support"), thread.messages.map { it.from })
    }

    @Test
    fun wrongKeyReadsAsGone() = runTest {
        val ok = assertIs<InboxResult.Ok>(SupportInboxClient.inbox("inst", listOf(threadId to ReplyKeys.newKey())))
        assertTrue(ok.threads.single().gone)
    }

    @Test
    fun replyLandsOnceAndGoneThreadIsReported() = runTest {
        val first = assertIs<ReplyResult.Ok>(SupportInboxClient.reply("inst", threadId, key, "c1", "thanks"))
        val again = assertIs<ReplyResult.Ok>(SupportInboxClient.reply("inst", threadId, key, "c1", "thanks"))
        assertEquals(first.message.id, again.message.id)
        assertEquals(ReplyResult.Gone, SupportInboxClient.reply("inst", "t0", key, "c2", "hello"))
    }
}
