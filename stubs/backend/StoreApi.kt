// Stand-in for the in-app store API (/api/v0/apps/{slug}/...: store pairing, install gift,
// catalog and orders). Billing answers unpaid: a card order waits for payment, then in review
// after a receipt, until a test's own BackendStandIn.Server.settleOrder call settles it. Only a
// wallet that a test credited can pay at once. Store pairing is a plain sign-in stand-in: the
// pairing counts as approved once the app polls it.
package stubs.backend

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

private const val APPS = "/api/v0/apps/([^/]+)"
private const val GIFT_GB = 10
private const val GIFT_DAYS = 10

fun storeRoutes(s: BackendState): List<Route> {
    fun storeUser(call: Call): BackendState.User? = s.userFor(call.bearer)

    fun ownOrder(call: Call, id: String): BackendState.Order? =
        storeUser(call)?.let { user -> s.orders[id]?.takeIf { it.userId == user.id } }

    fun pairStatus(s: BackendState, pair: BackendState.StorePair?): Reply {
        if (pair == null) return refuse(404, "pair_not_found")
        if (pair.status == "pending" && s.clock() > pair.expiresAt) pair.status = "expired"
        // The stand-in bot approves a pairing as soon as the app asks about it.
        if (pair.status == "pending") pair.status = "approved"
        return ok(buildJsonObject { put("status", pair.status) })
    }

    return listOf(
        Route("POST", "$APPS/session/pair/request") { call, g ->
            val body = call.json()
            val installId = body.str("install_id")?.takeIf { it.isNotBlank() } ?: throw BadRequest("install_id_required")
            val pair = BackendState.StorePair("p${s.nextId()}", randomCode(8), installId, g[1], s.clock() + 600_000)
            s.storePairs[pair.id] = pair
            ok(buildJsonObject {
                put("pair_id", pair.id)
                put("code", pair.code)
                put("bot_url", "https://t.me/${g[1]}_store_bot?start=pair_${pair.code}")
                put("expires_at", iso(pair.expiresAt))
                put("poll_after_ms", 2000)
            })
        },
        Route("POST", "$APPS/session/pair/status") { call, _ -> pairStatus(s, s.storePairs[call.json().str("pair_id").orEmpty()]) },
        Route("GET", "$APPS/session/pair/status") { call, _ -> pairStatus(s, s.storePairs[call.query["pair_id"].orEmpty()]) },
        Route("POST", "$APPS/session/pair/consume") { call, _ ->
            val body = call.json()
            val pair = s.storePairs[body.str("pair_id").orEmpty()] ?: return@Route refuse(404, "pair_not_found")
            if (pair.installId != body.str("install_id")) return@Route refuse(403, "install_mismatch")
            if (pair.status != "approved") return@Route refuse(409, "not_approved")
            pair.status = "consumed"
            val user = s.users.values.firstOrNull { it.username == "store_${pair.installId.take(12)}" }
                ?: BackendState.User(s.nextId(), "store_${pair.installId.take(12)}", "Store user", null).also { s.users[it.id] = it }
            ok(buildJsonObject {
                put("token", s.issueSession(user))
                put("expires_at", iso(s.clock() + 180 * BackendState.DAY_MS))
                putJsonObject("user") { put("display_name", user.firstName) }
            })
        },
        Route("GET", "$APPS/gift") { call, _ ->
            val installId = call.query["install_id"]?.takeIf { it.isNotBlank() } ?: throw BadRequest("install_id_required")
            val claim = s.giftClaims[installId] ?: call.query["device_hash"]?.let { s.giftClaims["device:$it"] }
            ok(buildJsonObject {
                put("enabled", true)
                put("eligible", claim == null)
                if (claim != null) put("reason", if (s.giftClaims.containsKey(installId)) "install_used" else "device_used")
                put("data_gb", GIFT_GB)
                put("days", GIFT_DAYS)
                if (claim != null) putJsonObject("claim") {
                    put("subscription_url", claim.url)
                    put("expires_at", iso(claim.expireAt))
                    put("data_limit_bytes", claim.dataLimitBytes)
                    put("used_bytes", claim.usedBytes)
                    put("status", if (s.clock() < claim.expireAt) "active" else "expired")
                }
            })
        },
        Route("POST", "$APPS/gift/claim") { call, g ->
            storeUser(call) ?: return@Route refuse(401, "not_authenticated")
            val body = call.json()
            val installId = body.str("install_id")?.takeIf { it.isNotBlank() } ?: throw BadRequest("install_id_required")
            val deviceKey = body.str("device_hash")?.let { "device:$it" }
            if (s.giftClaims.containsKey(installId)) return@Route refuse(409, "install_used")
            if (deviceKey != null && s.giftClaims.containsKey(deviceKey)) return@Route refuse(409, "device_used")
            val sub = s.newPanelSub(BackendState.panelHostFor(g[1]), GIFT_GB.toDouble(), GIFT_DAYS, "Gift $GIFT_GB GB")
            s.giftClaims[installId] = sub
            deviceKey?.let { s.giftClaims[it] = sub }
            ok(buildJsonObject {
                put("status", "claimed")
                put("subscription_url", sub.url)
                put("data_gb", GIFT_GB)
                put("days", GIFT_DAYS)
            })
        },
        Route("GET", "$APPS/store/catalog") { call, _ ->
            val user = storeUser(call)
            ok(buildJsonObject {
                put("enabled", true)
                put("currency", "IRT")
                user?.let { put("wallet_balance", it.balance) }
                putJsonArray("categories") {
                    s.plans.groupBy { it.category }.forEach { (slug, plans) ->
                        add(buildJsonObject {
                            put("slug", slug)
                            put("title_fa", if (slug == "unlimited") "نامحدود" else "استاندارد")
                            put("title_en", slug.replaceFirstChar { it.uppercase() })
                            putJsonArray("plans") { plans.forEach { add(planJson(it)) } }
                        })
                    }
                }
                putJsonArray("methods") {
                    add(buildJsonObject { put("id", "card") })
                    if (user != null) add(buildJsonObject { put("id", "wallet"); put("balance", user.balance) })
                }
            })
        },
        Route("POST", "$APPS/store/orders") { call, g ->
            val user = storeUser(call) ?: return@Route refuse(401, "not_authenticated")
            val body = call.json()
            val planId = (body["plan_id"] as? JsonPrimitive)?.content?.toLongOrNull() ?: throw BadRequest("plan_id_required")
            val plan = s.plans.firstOrNull { it.id == planId } ?: return@Route refuse(404, "plan_not_found")
            val method = body.str("method") ?: "card"
            if (method != "card" && method != "wallet") return@Route refuse(400, "unknown_method")
            val key = body.str("client_order_key")
            // The same client key is the same order, so a retried create never buys twice.
            s.orders.values.firstOrNull { key != null && it.userId == user.id && it.clientOrderKey == key }
                ?.let { return@Route ok(orderJson(s, it)) }
            val order = BackendState.Order("o${s.nextId()}", user.id, g[1], plan, method, body.str("renew_subscription_ref"), key, s.clock())
            if (method == "wallet") {
                if (!s.debit(user.id, plan.price, "store_order")) return@Route refuse(402, "insufficient_balance")
                s.orders[order.id] = order
                s.deliver(order)
            } else {
                s.orders[order.id] = order
            }
            ok(orderJson(s, order))
        },
        Route("GET", "$APPS/store/orders") { call, _ ->
            val user = storeUser(call) ?: return@Route refuse(401, "not_authenticated")
            val limit = call.query["limit"]?.toIntOrNull()?.coerceIn(1, 50) ?: 10
            ok(buildJsonObject {
                putJsonArray("orders") {
                    s.orders.values.filter { it.userId == user.id }.sortedByDescending { it.createdAt }.take(limit)
                        .forEach { add(orderJson(s, it)) }
                }
            })
        },
        Route("GET", "$APPS/store/orders/([^/]+)") { call, g ->
            val order = ownOrder(call, g[2]) ?: return@Route if (storeUser(call) == null) refuse(401, "not_authenticated") else refuse(404, "order_not_found")
            ok(orderJson(s, order))
        },
        Route("POST", "$APPS/store/orders/([^/]+)/cancel") { call, g ->
            val order = ownOrder(call, g[2]) ?: return@Route refuse(404, "order_not_found")
            expire(s, order)
            if (order.status != "awaiting_payment" && order.status != "review") return@Route refuse(409, "not_cancellable")
            order.status = "cancelled"
            ok(buildJsonObject { put("status", order.status); put("order_id", order.id) })
        },
        Route("POST", "$APPS/store/orders/([^/]+)/receipt") { call, g ->
            val order = ownOrder(call, g[2]) ?: return@Route refuse(404, "order_not_found")
            expire(s, order)
            if (order.status != "awaiting_payment" && order.status != "review") return@Route refuse(409, "order_closed")
            val parts = call.parts()
            val file = parts.values.firstOrNull { it.fileName != null && it.bytes.isNotEmpty() }
                ?: return@Route refuse(400, "receipt_required")
            if (file.bytes.size > 1_500_000) return@Route refuse(413, "receipt_too_large")
            order.receiptNote = parts["note"]?.text?.take(500)
            order.status = "review"
            ok(buildJsonObject { put("status", order.status); put("order_id", order.id) })
        },
    )
}

/** An unpaid card order lapses after its payment window. */
private fun expire(s: BackendState, order: BackendState.Order) {
    if (order.status == "awaiting_payment" && s.clock() > order.expiresAt) order.status = "expired"
}

private fun planJson(p: BackendState.Plan) = buildJsonObject {
    put("id", p.id)
    put("title_fa", p.titleFa)
    put("title_en", p.titleEn)
    put("days", p.days)
    put("data_gb", p.dataGb)
    put("price", p.price)
}

private fun orderJson(s: BackendState, o: BackendState.Order): JsonObject {
    expire(s, o)
    return buildJsonObject {
        put("order_id", o.id)
        put("status", o.status)
        put("amount", o.plan.price)
        put("expires_at", iso(o.expiresAt))
        if (o.method == "card" && o.status == "awaiting_payment") putJsonObject("pay") {
            put("card_number", "6037990000000000")
            put("card_holder", "Stand-in Billing")
            put("bank", "Stand-in")
            put("instructions_fa", "مبلغ را کارت به کارت کنید و رسید را بفرستید.")
        }
        put("plan", planJson(o.plan))
        o.subscriptionUrl?.let { put("subscription_url", it) }
        o.reasonFa?.let { put("reason_fa", it) }
        o.reasonEn?.let { put("reason_en", it) }
        put("server_order_id", o.id)
        o.clientOrderKey?.let { put("client_order_key", it) }
        put("created_at", iso(o.createdAt))
    }
}
