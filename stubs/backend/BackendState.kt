// Stand-in for the backend's databases: the in-memory state behind every stand-in route
// (users and sessions, subscriptions and the panel behind them, invoices, payments, wallet,
// notifications, tickets, store orders, support-inbox threads, received telemetry). Each
// BackendStandIn.Server has its own; all access happens under its lock.
package stubs.backend

import java.security.MessageDigest

class BackendState(val clock: () -> Long = { System.currentTimeMillis() }) {
    private var seq = 1000L

    fun nextId(): Long = ++seq

    // --- accounts and sessions ---

    class User(val id: Long, var username: String?, var firstName: String?, var email: String?) {
        var balance: Long = 0
        val createdAt: Long = System.currentTimeMillis()
    }

    val users = LinkedHashMap<Long, User>()

    /** Mobile session (and store) bearer tokens to the user they sign in. */
    val sessions = HashMap<String, Long>()

    /** A new session token: 43 URL-safe characters, the shape the client accepts. */
    fun issueSession(user: User): String = randomToken(32).also { sessions[it] = user.id }

    /** Email sign-in tokens waiting to be verified, to their address. */
    val emailLinks = HashMap<String, String>()

    /** Telegram bot pairings by code. */
    val telegramPairs = HashMap<String, TelegramPair>()

    fun userFor(token: String?): User? = token?.let { sessions[it] }?.let { users[it] }

    fun userByEmail(email: String): User =
        users.values.firstOrNull { it.email.equals(email, ignoreCase = true) }
            ?: User(nextId(), null, email.substringBefore('@'), email).also { users[it.id] = it }

    fun userByTelegramId(id: Long, username: String?, firstName: String?): User =
        users[id]?.also { u ->
            if (username != null) u.username = username
            if (firstName != null) u.firstName = firstName
        } ?: User(id, username, firstName, null).also { users[id] = it }

    // --- subscription panel ---

    class PanelSub(val token: String, val host: String, var dataLimitBytes: Long, var expireAt: Long, val label: String) {
        var usedBytes: Long = 0
        var stopped: Boolean = false
        /** What the panel's operator posted for this subscription (the `announce` header). */
        var announce: String? = null
        val url: String get() = "https://$host/sub/$token"
    }

    val panel = HashMap<String, PanelSub>()

    fun newPanelSub(host: String, dataGb: Double, days: Int, label: String): PanelSub {
        val token = randomToken(18)
        return PanelSub(token, host, (dataGb * GB).toLong(), clock() + days * DAY_MS, label).also { panel[token] = it }
    }

    // --- account subscriptions ---

    class Sub(val id: Long, val userId: Long, val panel: PanelSub, var nickname: String, val createdAt: Long) {
        var updatedAt: Long = createdAt
    }

    val subs = LinkedHashMap<Long, Sub>()

    // --- invoices, payments, wallet ---

    class Invoice(val id: Long, val userId: Long, val subscriptionId: Long, val amount: Long, val createdAt: Long) {
        var status = "pending"
        var paidAt: Long? = null
    }

    class Payment(val id: Long, val invoiceId: Long, val userId: Long, val amount: Long, val createdAt: Long) {
        var status = "pending"
        var receiptUploaded = false
        var paidAt: Long? = null
    }

    class LedgerEntry(
        val id: Long,
        val userId: Long,
        val direction: String,
        val amount: Long,
        val before: Long,
        val after: Long,
        val reason: String,
        val createdAt: Long,
        val paymentId: Long? = null,
        val invoiceId: Long? = null,
        val subscriptionId: Long? = null,
    )

    val invoices = LinkedHashMap<Long, Invoice>()
    val payments = LinkedHashMap<Long, Payment>()
    val ledger = mutableListOf<LedgerEntry>()

    fun credit(userId: Long, amount: Long, reason: String, paymentId: Long? = null) {
        val user = users[userId] ?: throw IllegalArgumentException("no user $userId")
        val before = user.balance
        user.balance += amount
        ledger += LedgerEntry(nextId(), userId, "credit", amount, before, user.balance, reason, clock(), paymentId)
    }

    fun debit(userId: Long, amount: Long, reason: String, subscriptionId: Long? = null): Boolean {
        val user = users[userId] ?: return false
        if (user.balance < amount) return false
        val before = user.balance
        user.balance -= amount
        ledger += LedgerEntry(nextId(), userId, "debit", amount, before, user.balance, reason, clock(), subscriptionId = subscriptionId)
        return true
    }

    /** A card transfer confirmed (or refused) by the billing team: only a test calls this. */
    fun settlePayment(paymentId: Long, approve: Boolean) {
        val payment = payments[paymentId] ?: throw IllegalArgumentException("no payment $paymentId")
        val invoice = invoices.getValue(payment.invoiceId)
        if (!approve) {
            payment.status = "rejected"
            notify(payment.userId, "payment_rejected", "Payment rejected", "Your receipt was not accepted.", "warning", "invoice", invoice.id.toString())
            return
        }
        payment.status = "paid"
        payment.paidAt = clock()
        invoice.status = "paid"
        invoice.paidAt = payment.paidAt
        subs[invoice.subscriptionId]?.let { renew(it.panel, RENEW_DAYS, RENEW_GB) }
        notify(payment.userId, "payment_paid", "Payment confirmed", "Your subscription was renewed.", "success", "invoice", invoice.id.toString())
    }

    fun renew(sub: PanelSub, days: Int, dataGb: Double) {
        sub.expireAt = maxOf(sub.expireAt, clock()) + days * DAY_MS
        sub.dataLimitBytes = (dataGb * GB).toLong()
        sub.usedBytes = 0
        sub.stopped = false
    }

    // --- notifications ---

    class Note(
        val id: String,
        val userId: Long,
        val kind: String,
        val title: String,
        val detail: String,
        val severity: String,
        val createdAt: Long,
        val targetType: String?,
        val targetId: String?,
    )

    val notes = mutableListOf<Note>()

    /** Read time per (user, notification id). */
    val readAt = HashMap<Pair<Long, String>, Long>()

    fun notify(userId: Long, kind: String, title: String, detail: String, severity: String, targetType: String?, targetId: String?) {
        notes += Note("user:n-${nextId()}", userId, kind, title, detail, severity, clock(), targetType, targetId)
    }

    // --- account support tickets ---

    class TicketEvent(val id: Long, val role: String, val actorId: Long?, val text: String, val createdAt: Long)

    class Ticket(val id: Long, val userId: Long, val category: String, val note: String, val createdAt: Long) {
        var status = "open"
        var updatedAt = createdAt
        val events = mutableListOf<TicketEvent>()
    }

    val tickets = LinkedHashMap<Long, Ticket>()

    fun answerTicket(ticketId: Long, text: String) {
        val ticket = tickets[ticketId] ?: throw IllegalArgumentException("no ticket $ticketId")
        ticket.events += TicketEvent(nextId(), "support", null, text, clock())
        ticket.status = "answered"
        ticket.updatedAt = clock()
        notify(ticket.userId, "ticket_answered", "Support answered", text.take(120), "info", "ticket", ticketId.toString())
    }

    // --- store (per app slug) ---

    class StorePair(val id: String, val code: String, val installId: String, val slug: String, val expiresAt: Long) {
        var status = "pending"
        var polled = false
    }

    class Order(
        val id: String,
        val userId: Long,
        val slug: String,
        val plan: Plan,
        val method: String,
        val renewRef: String?,
        val clientOrderKey: String?,
        val createdAt: Long,
    ) {
        var status = "awaiting_payment"
        var subscriptionUrl: String? = null
        var reasonFa: String? = null
        var reasonEn: String? = null
        var receiptNote: String? = null
        val expiresAt: Long = createdAt + ORDER_TTL_MS
    }

    class Plan(val id: Long, val category: String, val titleFa: String, val titleEn: String, val days: Int, val dataGb: Double, val price: Long)

    /** The catalog the store sells from. */
    val plans = listOf(
        Plan(11, "standard", "یک ماهه ۵۰ گیگ", "1 month, 50 GB", 30, 50.0, 150_000),
        Plan(12, "standard", "سه ماهه ۱۵۰ گیگ", "3 months, 150 GB", 90, 150.0, 390_000),
        Plan(21, "unlimited", "یک ماهه نامحدود", "1 month, unlimited", 30, 1000.0, 290_000),
    )

    val storePairs = HashMap<String, StorePair>()
    val orders = LinkedHashMap<String, Order>()

    /** Install id or device hash to the gift subscription it claimed. */
    val giftClaims = HashMap<String, PanelSub>()

    /** A store order paid (or refused) by the billing team: only a test calls this. */
    fun settleOrder(orderId: String, approve: Boolean) {
        val order = orders[orderId] ?: throw IllegalArgumentException("no order $orderId")
        require(order.status == "awaiting_payment" || order.status == "review") { "order $orderId is ${order.status}" }
        if (approve) deliver(order) else {
            order.status = "rejected"
            order.reasonFa = "رسید پذیرفته نشد"
            order.reasonEn = "The receipt was not accepted"
        }
    }

    fun deliver(order: Order) {
        val renewing = order.renewRef?.let { ref -> panel.values.firstOrNull { sha256(it.token) == ref } }
        val sub = if (renewing != null) {
            renew(renewing, order.plan.days, order.plan.dataGb)
            renewing
        } else {
            newPanelSub(panelHostFor(order.slug), order.plan.dataGb, order.plan.days, order.plan.titleEn)
        }
        order.subscriptionUrl = sub.url
        order.status = "delivered"
    }

    // --- support inbox (threads opened by bug reports) ---

    class InboxMessage(val id: String, val from: String, val text: String, val at: Long, val via: String)

    class InboxThread(val id: String, val key: String, val ticketRef: String, val installId: String) {
        var status = "open"
        var canReply = true
        var updatedAt = System.currentTimeMillis()
        val messages = mutableListOf<InboxMessage>()
    }

    val threads = LinkedHashMap<String, InboxThread>()

    /** report_id to its receipt, so a resent report is answered as a duplicate. */
    val reports = HashMap<String, Map<String, String?>>()

    /** Recent report times per install id, for the rate limit. */
    val reportTimes = HashMap<String, MutableList<Long>>()

    /** Recent inbox polls per install id, for the rate limit. */
    val pollTimes = HashMap<String, MutableList<Long>>()

    fun answerThread(threadId: String, text: String) {
        val thread = threads[threadId] ?: throw IllegalArgumentException("no thread $threadId")
        thread.messages += InboxMessage("m${nextId()}", "support", text, clock(), "bot")
        thread.status = "answered"
        thread.updatedAt = clock()
    }

    // --- telemetry ---

    /** Events received per endpoint kind. */
    val received = HashMap<String, Int>()

    /** Download speeds reported per config key. */
    val speeds = HashMap<String, MutableList<Int>>()

    /** Keeps the timestamps in [times] within [windowMs] and says whether one more fits [max]. */
    fun admit(times: MutableList<Long>, max: Int, windowMs: Long): Boolean {
        val now = clock()
        times.removeAll { now - it > windowMs }
        if (times.size >= max) return false
        times += now
        return true
    }

    companion object {
        const val GB = 1_073_741_824L
        const val DAY_MS = 86_400_000L
        const val ORDER_TTL_MS = 30 * 60_000L
        const val RENEW_DAYS = 30
        const val RENEW_GB = 50.0
        const val RENEW_PRICE = 150_000L

        /** The panel host whose links the app of [slug] accepts. */
        fun panelHostFor(slug: String?): String = if (slug == "wedbaz") "wedbaz.com" else "panel.veldario.com"

        fun sha256(text: String): String =
            MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
    }
}
