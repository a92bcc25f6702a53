// Stand-in for the backend's account API (/api/v0/...: me, subscriptions, invoices, payments,
// wallet, notifications, support tickets, reseller, app feeds) and its sign-in services
// (Telegram init-data, email link, Telegram bot pairing). Sign-in is a plain stand-in: it
// issues a session token of the shape the client checks; the email link is printed to stdout
// instead of mailed, and a bot pairing counts as approved once the app polls it.
package stubs.backend

import java.net.URI
import java.net.URLDecoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

private const val API = "v0"
private const val SCOPE = "management"

fun accountRoutes(s: BackendState): List<Route> {
    /** Runs [block] for the signed-in user; a missing or unknown token is a 401. */
    fun authed(block: (Call, List<String>, BackendState.User) -> Reply): (Call, List<String>) -> Reply = { call, groups ->
        val user = s.userFor(call.bearer)
        if (user == null) refuse(401, "not_authenticated") else block(call, groups, user)
    }

    fun ownSub(user: BackendState.User, id: String): BackendState.Sub? =
        id.toLongOrNull()?.let { s.subs[it] }?.takeIf { it.userId == user.id }

    return listOf(
        // --- sign-in ---
        Route("POST", "/api/v0/mobile/session/telegram") { call, _ ->
            val initData = call.json().str("init_data")?.takeIf { it.isNotBlank() } ?: throw BadRequest("init_data_required")
            val fields = initData.split('&').associate {
                it.substringBefore('=') to URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8)
            }
            val tgUser = fields["user"]?.let { runCatching { Json.parseToJsonElement(it).jsonObject }.getOrNull() }
            val id = tgUser?.str("id")?.toLongOrNull() ?: return@Route refuse(401, "invalid_init_data")
            val user = s.userByTelegramId(id, tgUser.str("username"), tgUser.str("first_name"))
            ok(buildJsonObject { put("api_version", API); put("session_token", s.issueSession(user)) })
        },
        Route("POST", "/api/v0/mobile/session/email-link") { call, _ ->
            val email = call.json().str("email")?.trim()?.takeIf { '@' in it } ?: throw BadRequest("email_required")
            val token = randomToken(24)
            s.emailLinks[token] = email
            // The mail service is not rebuilt: the link is shown here instead.
            println("backend stand-in: email sign-in token for $email: $token")
            ok(buildJsonObject { put("api_version", API); put("accepted", true) })
        },
        Route("GET", "/api/v0/mobile/session/email/verify") { call, _ ->
            val email = call.query["token"]?.let { s.emailLinks.remove(it) } ?: return@Route refuse(401, "invalid_token")
            val user = s.userByEmail(email)
            ok(buildJsonObject { put("api_version", API); put("session_token", s.issueSession(user)) })
        },
        Route("POST", "/api/v0/mobile/session/revoke") { call, _ ->
            if (s.sessions.remove(call.bearer ?: "") == null) refuse(401, "not_authenticated")
            else ok(buildJsonObject { put("api_version", API); put("revoked", true) })
        },
        Route("POST", "/api/v0/mobile/session/pair/request") { _, _ ->
            val code = randomCode(10)
            s.telegramPairs[code] = TelegramPair(code, randomToken(32), s.clock() + 600_000)
            val pair = s.telegramPairs.getValue(code)
            ok(buildJsonObject {
                putJsonObject("pair") {
                    put("code", code)
                    put("pair_secret", pair.secret)
                    put("start_payload", "web_$code")
                    put("expires_in_seconds", 600)
                }
            })
        },
        Route("POST", "/api/v0/mobile/session/pair/(status|cancel|consume)") { call, groups ->
            val body = call.json()
            val pair = s.telegramPairs[body.str("code").orEmpty()]?.takeIf { it.secret == body.str("pair_secret") }
                ?: return@Route refuse(404, "pair_not_found")
            if (pair.status == "pending" && s.clock() > pair.expiresAt) pair.status = "expired"
            when (groups[1]) {
                "status" -> {
                    // The stand-in bot approves a pairing as soon as the app asks about it.
                    if (pair.status == "pending") pair.status = "approved"
                }
                "cancel" -> if (pair.status == "pending" || pair.status == "approved") pair.status = "cancelled"
                else -> {
                    if (pair.status == "expired") return@Route refuse(410, "expired")
                    if (pair.status != "approved") return@Route refuse(409, if (pair.status == "pending") "not_approved" else "closed")
                    pair.status = "consumed"
                    val user = s.userByTelegramId(pair.telegramId, "wb_${pair.code.lowercase()}", "Telegram user")
                    return@Route ok(buildJsonObject {
                        put("session_token", s.issueSession(user))
                        putJsonObject("user") { put("username", user.username); put("first_name", user.firstName) }
                    })
                }
            }
            ok(buildJsonObject {
                put("status", pair.status)
                put("expires_in_seconds", ((pair.expiresAt - s.clock()) / 1000).coerceAtLeast(0))
            })
        },

        // --- account ---
        Route("GET", "/api/v0/me", authed { _, _, user -> ok(buildJsonObject { put("api_version", API); put("user", userJson(s, user)) }) }),
        Route("GET", "/api/v0/subscriptions", authed { _, _, user ->
            ok(buildJsonObject {
                put("api_version", API)
                put("subscriptions", JsonArray(s.subs.values.filter { it.userId == user.id }.map { subJson(s, it) }))
            })
        }),
        Route("POST", "/api/v0/subscriptions/import", authed { call, _, user ->
            val body = call.json()
            if (body.bool("transfer_consent") != true) return@authed refuse(400, "transfer_consent_required")
            val url = body.str("subscription_url") ?: throw BadRequest("subscription_url_required")
            val token = runCatching { URI(url).path }.getOrNull()?.substringAfter("/sub/", "")?.substringBefore('/')
            val panelSub = token?.let { s.panel[it] } ?: return@authed refuse(404, "subscription_not_found")
            val existing = s.subs.values.firstOrNull { it.panel === panelSub }
            if (existing != null && existing.userId != user.id) return@authed refuse(409, "subscription_owned_elsewhere")
            val sub = existing ?: BackendState.Sub(s.nextId(), user.id, panelSub, body.str("nickname").orEmpty(), s.clock())
                .also {
                    s.subs[it.id] = it
                    s.notify(user.id, "subscription_imported", "Service added", panelSub.label, "success", "subscription", it.id.toString())
                }
            ok(actionJson(s, if (existing == null) "imported" else "already_imported", sub))
        }),
        Route("GET", "/api/v0/subscriptions/([^/]+)", authed { _, g, user ->
            val sub = ownSub(user, g[1]) ?: return@authed refuse(404, "subscription_not_found")
            ok(buildJsonObject { put("api_version", API); put("subscription", subJson(s, sub)) })
        }),
        Route("GET", "/api/v0/subscriptions/([^/]+)/vpn-profile", authed { _, g, user ->
            val sub = ownSub(user, g[1]) ?: return@authed refuse(404, "subscription_not_found")
            if (sub.panel.stopped) return@authed refuse(409, "subscription_stopped")
            val config = panelConfigs(sub.panel).first()
            ok(buildJsonObject {
                put("api_version", API)
                putJsonObject("profile") {
                    put("id", "profile-${sub.id}")
                    put("subscription_id", sub.id)
                    put("label", config.remark)
                    put("protocol", "vless")
                    putJsonObject("route") {
                        put("host", config.host)
                        put("port", config.port)
                        put("transport", "ws")
                        put("sni", config.host)
                        put("path", "/ws")
                    }
                    put("redacted_config_preview", "vless://…@${config.host}:${config.port}?type=ws&security=tls")
                    put("raw_config", config.link)
                }
            })
        }),
        Route("POST", "/api/v0/subscriptions/([^/]+)/(refresh|stop)", authed { call, g, user ->
            val sub = ownSub(user, g[1]) ?: return@authed refuse(404, "subscription_not_found")
            call.json()
            sub.updatedAt = s.clock()
            if (g[2] == "stop") {
                sub.panel.stopped = true
                s.notify(user.id, "subscription_stopped", "Service stopped", sub.panel.label, "warning", "subscription", sub.id.toString())
            }
            ok(actionJson(s, if (g[2] == "stop") "stopped" else "refreshed", sub))
        }),
        Route("POST", "/api/v0/invoices", authed { call, _, user ->
            val sub = ownSub(user, call.json().str("subscription_id").orEmpty())
                ?: return@authed refuse(404, "subscription_not_found")
            val invoice = BackendState.Invoice(s.nextId(), user.id, sub.id, BackendState.RENEW_PRICE, s.clock())
            val payment = BackendState.Payment(s.nextId(), invoice.id, user.id, invoice.amount, s.clock())
            s.invoices[invoice.id] = invoice
            s.payments[payment.id] = payment
            s.notify(user.id, "invoice_created", "Invoice created", "Renewal of ${sub.panel.label}", "info", "invoice", invoice.id.toString())
            ok(invoiceResponse(s, invoice))
        }),
        Route("GET", "/api/v0/invoices/([^/]+)", authed { _, g, user ->
            val invoice = g[1].toLongOrNull()?.let { s.invoices[it] }?.takeIf { it.userId == user.id }
                ?: return@authed refuse(404, "invoice_not_found")
            ok(invoiceResponse(s, invoice))
        }),
        Route("GET", "/api/v0/payments/([^/]+)(/instructions)?", authed { _, g, user ->
            val payment = g[1].toLongOrNull()?.let { s.payments[it] }?.takeIf { it.userId == user.id }
                ?: return@authed refuse(404, "payment_not_found")
            ok(buildJsonObject {
                put("api_version", API)
                put("payment", paymentJson(payment))
                if (g[2].isNotEmpty()) putJsonObject("card") {
                    put("id", 1)
                    put("card_number", STAND_IN_CARD)
                    put("masked_number", STAND_IN_CARD.take(4) + "-****-****-" + STAND_IN_CARD.takeLast(4))
                    put("card_holder", "Stand-in Billing")
                }
            })
        }),
        Route("POST", "/api/v0/payments/([^/]+)/receipt", authed { call, g, user ->
            val payment = g[1].toLongOrNull()?.let { s.payments[it] }?.takeIf { it.userId == user.id }
                ?: return@authed refuse(404, "payment_not_found")
            val receipt = call.parts()["receipt"]?.takeIf { it.fileName != null && it.bytes.isNotEmpty() }
                ?: return@authed refuse(400, "receipt_required")
            if (receipt.bytes.size > RECEIPT_MAX) return@authed refuse(413, "receipt_too_large")
            if (payment.status != "pending" && payment.status != "review") return@authed refuse(409, "payment_closed")
            // Billing answers unpaid: the payment waits in review until the billing team acts.
            payment.receiptUploaded = true
            payment.status = "review"
            ok(buildJsonObject { put("api_version", API); put("payment", paymentJson(payment)) })
        }),
        Route("GET", "/api/v0/wallet/ledger", authed { call, _, user ->
            val limit = call.query["limit"]?.toIntOrNull()?.coerceIn(1, 100) ?: 50
            val before = call.query["before_id"]?.toLongOrNull()
            val page = s.ledger.filter { it.userId == user.id && (before == null || it.id < before) }
                .sortedByDescending { it.id }
                .take(limit)
            ok(buildJsonObject {
                put("api_version", API)
                putJsonArray("ledger") {
                    page.forEach { e ->
                        add(buildJsonObject {
                            put("id", e.id)
                            put("direction", e.direction)
                            put("amount", e.amount)
                            put("balance_before", e.before)
                            put("balance_after", e.after)
                            put("reason", e.reason)
                            e.paymentId?.let { put("payment_id", it) }
                            e.invoiceId?.let { put("invoice_id", it) }
                            e.subscriptionId?.let { put("subscription_id", it) }
                            put("created_at", iso(e.createdAt))
                        })
                    }
                }
            })
        }),
        Route("GET", "/api/v0/notifications", authed { call, _, user ->
            val scope = call.query["scope"] ?: SCOPE
            if (scope != SCOPE) return@authed refuse(400, "unknown_scope")
            val limit = call.query["limit"]?.toIntOrNull()?.coerceIn(1, 100) ?: 50
            ok(buildJsonObject {
                put("api_version", API)
                put("scope", scope)
                put("limit", limit)
                putJsonArray("items") {
                    s.notes.filter { it.userId == user.id }.sortedByDescending { it.createdAt }.take(limit).forEach { n ->
                        val read = s.readAt.containsKey(user.id to n.id)
                        add(buildJsonObject {
                            put("notification_id", n.id)
                            put("id", n.id)
                            put("scope", scope)
                            put("audience", "user")
                            put("kind", n.kind)
                            put("title", n.title)
                            put("detail", n.detail)
                            put("status", if (read) "read" else "unread")
                            put("status_label", if (read) "Read" else "New")
                            put("severity", n.severity)
                            put("created_at", iso(n.createdAt))
                            n.targetType?.let { put("target_type", it) }
                            n.targetId?.let { put("target_id", it) }
                        })
                    }
                }
            })
        }),
        Route("GET", "/api/v0/notifications/read-state", authed { call, _, user ->
            val scope = call.query["scope"] ?: SCOPE
            if (scope != SCOPE) return@authed refuse(400, "unknown_scope")
            ok(readState(s, user, call.query["limit"]?.toIntOrNull()?.coerceIn(1, 500) ?: 500))
        }),
        Route("POST", "/api/v0/notifications/read-state", authed { call, _, user ->
            val body = call.json()
            if ((body.str("scope") ?: SCOPE) != SCOPE) return@authed refuse(400, "unknown_scope")
            val ids = (body["notification_ids"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.content }
                ?: throw BadRequest("notification_ids_required")
            val read = body.bool("read") ?: true
            ids.forEach { id -> if (read) s.readAt.putIfAbsent(user.id to id, s.clock()) else s.readAt.remove(user.id to id) }
            ok(readState(s, user, 500))
        }),
        Route("GET", "/api/v0/support/tickets", authed { _, _, user ->
            ok(buildJsonObject {
                put("api_version", API)
                put("tickets", JsonArray(s.tickets.values.filter { it.userId == user.id }.map { ticketJson(it) }))
            })
        }),
        Route("POST", "/api/v0/support/tickets", authed { call, _, user ->
            val fields: Map<String, String?> = if (call.contentType.startsWith("multipart/", true)) {
                val parts = call.parts()
                if (parts["screenshot"]?.bytes?.size ?: 0 > SCREENSHOT_MAX) return@authed refuse(413, "screenshot_too_large")
                listOf("subscription_id", "city_or_operator", "client_app", "error_type", "note").associateWith { parts[it]?.text }
            } else {
                val json = call.json()
                listOf("subscription_id", "city_or_operator", "client_app", "error_type", "note").associateWith { json.str(it) }
            }
            val errorType = fields["error_type"]?.takeIf { it.isNotBlank() } ?: throw BadRequest("error_type_required")
            val note = listOfNotNull(fields["note"], fields["city_or_operator"]?.let { "($it)" }).joinToString(" ").trim()
            val ticket = BackendState.Ticket(s.nextId(), user.id, errorType, note, s.clock())
            ticket.events += BackendState.TicketEvent(s.nextId(), "user", user.id, note.ifBlank { errorType }, s.clock())
            s.tickets[ticket.id] = ticket
            ok(buildJsonObject { put("api_version", API); put("ticket", ticketJson(ticket)) })
        }),
        Route("GET", "/api/v0/support/tickets/([^/]+)/messages", authed { _, g, user ->
            val ticket = g[1].toLongOrNull()?.let { s.tickets[it] }?.takeIf { it.userId == user.id }
                ?: return@authed refuse(404, "ticket_not_found")
            ok(threadJson(ticket, sent = 0))
        }),
        Route("POST", "/api/v0/support/tickets/([^/]+)/messages", authed { call, g, user ->
            val ticket = g[1].toLongOrNull()?.let { s.tickets[it] }?.takeIf { it.userId == user.id }
                ?: return@authed refuse(404, "ticket_not_found")
            val text = call.json().str("message")?.trim()?.takeIf { it.isNotEmpty() } ?: throw BadRequest("message_required")
            if (ticket.status == "closed") return@authed refuse(409, "ticket_closed")
            ticket.events += BackendState.TicketEvent(s.nextId(), "user", user.id, text, s.clock())
            ticket.status = "open"
            ticket.updatedAt = s.clock()
            ok(threadJson(ticket, sent = 1))
        }),
        Route("GET", "/api/v0/reseller/summary", authed { _, _, user ->
            ok(buildJsonObject {
                put("api_version", API)
                putJsonObject("reseller") {
                    put("active", false)
                    put("status", "not_reseller")
                    putJsonObject("dashboard") { put("wallet_balance", user.balance) }
                }
            })
        }),
        // The app-wide feeds hold what the operators published: nothing, on this stand-in.
        Route("GET", "/api/v0/app/notifications") { call, _ ->
            ok(buildJsonObject {
                put("api_version", API)
                put("scope", "app")
                put("limit", call.query["limit"]?.toIntOrNull()?.coerceIn(1, 50) ?: 20)
                putJsonArray("items") {}
            })
        },
        Route("GET", "/api/v0/app/ads") { call, _ ->
            ok(buildJsonObject { put("placement", call.query["placement"] ?: "home_banner"); putJsonArray("items") {} })
        },
        Route("POST", "/api/v0/app/events") { call, _ ->
            call.json()
            s.received.merge("app_events", 1, Int::plus)
            ok(buildJsonObject { put("ok", true) })
        },
    )
}

class TelegramPair(val code: String, val secret: String, val expiresAt: Long) {
    var status = "pending"

    /** The Telegram account the stand-in bot pairs with: one per pairing code. */
    val telegramId: Long = 700_000_000L + (code.hashCode().toLong() and 0xFFFFFF)
}

private const val STAND_IN_CARD = "6037990000000000"
private const val RECEIPT_MAX = 5_000_000
private const val SCREENSHOT_MAX = 5_000_000

private fun userJson(s: BackendState, u: BackendState.User): JsonObject = buildJsonObject {
    put("telegram_id", u.id)
    u.username?.let { put("username", it) }
    u.firstName?.let { put("first_name", it) }
    u.email?.let { put("linked_email", it); put("email", it) }
    put("status", "active")
    put("balance", u.balance)
    put("is_admin", false)
    put("is_owner", false)
    put("is_reseller", false)
    put("terms_accepted", true)
    put("successful_referral_count", 0)
}

fun subJson(s: BackendState, sub: BackendState.Sub): JsonObject = buildJsonObject {
    val p = sub.panel
    val now = s.clock()
    val status = when {
        p.stopped -> "disabled"
        now >= p.expireAt -> "expired"
        p.usedBytes >= p.dataLimitBytes -> "limited"
        else -> "active"
    }
    put("id", sub.id)
    put("user_id", sub.userId)
    put("nickname", sub.nickname)
    put("protocol", "vless")
    put("protocol_label", "VLESS")
    put("subscription_url", p.url)
    put("status", status)
    put("state", status)
    put("allow_time_only_renewal", false)
    put("data_limit_bytes", p.dataLimitBytes)
    put("used_traffic_bytes", p.usedBytes)
    put("remaining_traffic_bytes", (p.dataLimitBytes - p.usedBytes).coerceAtLeast(0))
    put("data_limit_gb", p.dataLimitBytes / BackendState.GB.toDouble())
    put("used_traffic_gb", p.usedBytes / BackendState.GB.toDouble())
    put("remaining_traffic_gb", (p.dataLimitBytes - p.usedBytes).coerceAtLeast(0) / BackendState.GB.toDouble())
    put("expire_at", iso(p.expireAt))
    put("is_test", false)
    put("created_at", iso(sub.createdAt))
    put("updated_at", iso(sub.updatedAt))
}

private fun actionJson(s: BackendState, status: String, sub: BackendState.Sub) = buildJsonObject {
    put("api_version", API)
    put("status", status)
    put("subscription", subJson(s, sub))
}

private fun paymentJson(p: BackendState.Payment) = buildJsonObject {
    put("id", p.id)
    put("invoice_id", p.invoiceId)
    put("user_id", p.userId)
    put("gateway_type", "card_to_card")
    put("status", p.status)
    put("amount", p.amount)
    put("receipt_uploaded", p.receiptUploaded)
    put("receipt_risk_score", 0)
    put("receipt_risk_label", "none")
    put("receipt_risk_requires_confirmation", false)
    put("created_at", iso(p.createdAt))
    p.paidAt?.let { put("paid_at", iso(it)) }
}

private fun invoiceResponse(s: BackendState, i: BackendState.Invoice) = buildJsonObject {
    put("api_version", API)
    putJsonObject("invoice") {
        put("id", i.id)
        put("user_id", i.userId)
        put("status", i.status)
        put("original_amount", i.amount)
        put("discount_amount", 0)
        put("payable_amount", i.amount)
        put("currency", "IRT")
        putJsonObject("metadata") { put("subscription_id", i.subscriptionId) }
        put("created_at", iso(i.createdAt))
        i.paidAt?.let { put("paid_at", iso(it)) }
    }
    s.payments.values.lastOrNull { it.invoiceId == i.id }?.let { put("payment", paymentJson(it)) }
}

private fun readState(s: BackendState, user: BackendState.User, limit: Int) = buildJsonObject {
    val states = s.readAt.filterKeys { it.first == user.id }.entries.sortedByDescending { it.value }.take(limit)
    put("api_version", API)
    put("scope", SCOPE)
    put("read_ids", buildJsonArray { states.forEach { add(JsonPrimitive(it.key.second)) } })
    putJsonArray("states") {
        states.forEach { (key, at) ->
            add(buildJsonObject { put("notification_id", key.second); put("scope", SCOPE); put("read_at", iso(at)) })
        }
    }
}

private fun ticketJson(t: BackendState.Ticket) = buildJsonObject {
    put("id", t.id)
    put("user_id", t.userId)
    put("category", t.category)
    put("category_label", t.category.replace('_', ' ').replaceFirstChar { it.uppercase() })
    put("status", t.status)
    put("priority", "normal")
    put("message_text", t.note)
    put("created_at", iso(t.createdAt))
    put("updated_at", iso(t.updatedAt))
}

private fun threadJson(t: BackendState.Ticket, sent: Int) = buildJsonObject {
    put("api_version", API)
    put("ticket", ticketJson(t))
    putJsonObject("thread") {
        putJsonArray("events") {
            t.events.forEach { e ->
                add(buildJsonObject {
                    put("id", e.id)
                    put("ticket_id", t.id)
                    put("role", e.role)
                    put("event_type", "message")
                    e.actorId?.let { put("actor_id", it) }
                    put("text", e.text)
                    put("created_at", iso(e.createdAt))
                })
            }
        }
    }
    put("sent", sent)
}
