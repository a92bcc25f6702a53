// Stand-in for the support desk: the bug-report intake (/api/v0/apps/{slug}/support-report),
// which hands back a ticket ref and, for a report carrying a reply key, opens a support-inbox
// thread; and the support inbox itself (/support/inbox, /support/reply). The support team's
// answers come only from a test's own BackendStandIn.Server.answerThread call.
package stubs.backend

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

private const val APPS = "/api/v0/apps/([^/]+)"

/** Largest report body accepted; a larger one is answered 413. */
const val REPORT_BODY_MAX = 2 * 1024 * 1024

/** Reports accepted per install id within [REPORT_WINDOW_MS]. */
const val REPORTS_PER_WINDOW = 5
const val REPORT_WINDOW_MS = 10 * 60_000L

private const val POLLS_PER_MINUTE = 30
private val KEY_SHAPE = Regex("^[A-Za-z0-9_-]{43}$")

fun supportRoutes(s: BackendState): List<Route> = listOf(
    Route("POST", "$APPS/support-report") { call, g ->
        if (call.body.size > REPORT_BODY_MAX) return@Route refuse(413, "too_large")
        // A bearer that is sent must be a live session; the app then retries without it.
        val user = call.bearer?.let { s.userFor(it) ?: return@Route refuse(401, "not_authenticated") }
        val body = call.json()
        val reportId = body.str("report_id")?.takeIf { it.isNotBlank() } ?: throw BadRequest("report_id_required")
        val message = body.str("message") ?: throw BadRequest("message_required")
        val installId = (body["app"] as? JsonObject)?.str("install_id").orEmpty()
        s.reports[reportId]?.let { return@Route ok(receiptJson(it, duplicate = true)) }
        if (!s.admit(s.reportTimes.getOrPut(installId) { mutableListOf() }, REPORTS_PER_WINDOW, REPORT_WINDOW_MS)) {
            val retry = (REPORT_WINDOW_MS / 1000).toString()
            return@Route refuse(429, "rate_limited", mapOf("Retry-After" to retry))
        }
        val ref = "R-" + BackendState.sha256(reportId).take(8).uppercase()
        val key = body.str("reply_key")?.takeIf { KEY_SHAPE.matches(it) }
        val threadId = key?.let {
            // The random part keeps ids unique over restarts of the stand-in: the app keeps its threads.
            val thread = BackendState.InboxThread("t${s.nextId()}-${randomCode(6)}", it, ref, installId)
            thread.messages += BackendState.InboxMessage("m${s.nextId()}", "me", message.take(4000), s.clock(), "report")
            s.threads[thread.id] = thread
            thread.id
        }
        val receipt = mapOf(
            "ticket_ref" to ref,
            "bot_link" to "https://t.me/${g[1]}_support_bot?start=r_${ref.removePrefix("R-")}",
            "thread_id" to threadId,
            "linked" to (user != null).toString(),
        )
        s.reports[reportId] = receipt
        s.received.merge("support_report", 1, Int::plus)
        ok(receiptJson(receipt, duplicate = false))
    },
    Route("POST", "$APPS/support/inbox") { call, _ ->
        val body = call.json()
        val installId = body.str("install_id")?.takeIf { it.isNotBlank() } ?: throw BadRequest("install_id_required")
        if (!s.admit(s.pollTimes.getOrPut(installId) { mutableListOf() }, POLLS_PER_MINUTE, 60_000)) {
            return@Route ok(buildJsonObject { put("ok", false); put("error", "rate_limited"); put("retry_after_s", 60) }, 429)
        }
        val asked = (body["threads"] as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }
        ok(buildJsonObject {
            put("ok", true)
            put("poll_after_s", if (s.threads.values.any { it.status == "open" }) 120 else 900)
            putJsonArray("threads") {
                asked.forEach { t ->
                    val id = t.str("id").orEmpty()
                    val thread = s.threads[id]?.takeIf { it.key == t.str("key") }
                    add(if (thread == null) buildJsonObject { put("id", id); put("gone", true) } else threadJson(thread))
                }
            }
        })
    },
    Route("POST", "$APPS/support/reply") { call, _ ->
        val body = call.json()
        val thread = s.threads[body.str("thread_id").orEmpty()]?.takeIf { it.key == body.str("key") }
            ?: return@Route ok(buildJsonObject { put("ok", false); put("error", "thread_gone") }, 404)
        if (!thread.canReply || thread.status == "closed") {
            return@Route ok(buildJsonObject { put("ok", false); put("error", "cannot_reply") }, 403)
        }
        val text = body.str("text")?.trim().orEmpty()
        if (text.isEmpty() || text.length > 4000) return@Route ok(buildJsonObject { put("ok", false); put("error", "bad_text") }, 400)
        val clientMsgId = body.str("client_msg_id")?.takeIf { it.isNotBlank() }
            ?: return@Route ok(buildJsonObject { put("ok", false); put("error", "bad_client_msg_id") }, 400)
        // The client's message id makes a resent reply land once.
        val message = thread.messages.firstOrNull { it.id == "c-$clientMsgId" }
            ?: BackendState.InboxMessage("c-$clientMsgId", "me", text, s.clock(), "app").also {
                thread.messages += it
                thread.status = "open"
                thread.updatedAt = s.clock()
            }
        ok(buildJsonObject { put("ok", true); put("message", messageJson(message)) })
    },
)

private fun receiptJson(r: Map<String, String?>, duplicate: Boolean) = buildJsonObject {
    put("ok", true)
    put("ticket_ref", r["ticket_ref"])
    put("bot_link", r["bot_link"])
    put("linked", r["linked"] == "true")
    put("duplicate", duplicate)
    r["thread_id"]?.let { put("thread_id", it) }
}

private fun threadJson(t: BackendState.InboxThread) = buildJsonObject {
    put("id", t.id)
    put("ticket_ref", t.ticketRef)
    put("updated_at", iso(t.updatedAt))
    put("status", t.status)
    put("can_reply", t.canReply)
    putJsonArray("messages") { t.messages.forEach { add(messageJson(it)) } }
}

private fun messageJson(m: BackendState.InboxMessage) = buildJsonObject {
    put("id", m.id)
    put("from", m.from)
    put("text", m.text)
    put("at", iso(m.at))
    put("via", m.via)
}
