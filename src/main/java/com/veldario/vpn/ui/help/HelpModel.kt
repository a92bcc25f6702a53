package com.veldario.vpn.ui.help

import com.veldario.vpn.core.model.SupportThreadMessage
import com.veldario.vpn.core.model.SupportTicket
import com.veldario.vpn.core.network.VeldarioRedactor
import com.veldario.vpn.ui.design.HxIcons
import com.veldario.vpn.ui.shell.VeldarioAppViewModel
import java.time.Instant
import java.util.Locale
import java.util.WeakHashMap

/* ── Draft scoping ──────────────────────────────────────────────────────── */

/**
 * The composer draft is not persisted. Holding it in a [WeakHashMap] keyed by
 * the [VeldarioAppViewModel] instance ties it to the current app instance: it is
 * dropped automatically once the VM is garbage-collected. Access is synchronized
 * on the map.
 */
private val drafts = WeakHashMap<VeldarioAppViewModel, HelpDraft>()

/** Masks the token part of subscription links such as `https://host/sub/<token>`. */
private val SUBSCRIPTION_LINK_SECRET =
    Regex("(?i)(https?://[^\\s/]+/(?:sub|s|subscription|subscribe)/)[A-Za-z0-9._~-]{6,}")

/**
 * Preview length cap in UTF-16 chars; longer previews are cut to this length and end with an
 * ellipsis.
 */
private const val SNIPPET_MAX = 90

/** The active composer draft for this app instance, created on first use. */
fun VeldarioAppViewModel.helpDraft(): HelpDraft =
    synchronized(drafts) { drafts.getOrPut(this) { HelpDraft() } }

/* ── Mapping: server tickets → display models ───────────────────────────── */

/** Map the server threads to neutral summaries, newest activity first. */
fun ticketSummaries(tickets: List<SupportTicket>, nowMillis: Long): List<TicketSummary> =
    tickets.map { ticket -> ticket to parseInstantMillis(ticket.lastActivityAt) }
        .sortedByDescending { (_, millis) -> millis ?: Long.MIN_VALUE }
        .map { (ticket, millis) ->
            val category = HelpCategory.fromTicket(ticket.category)
            // Redaction runs on the full text before clipping, so a token is masked whole instead
            // of being cut below the regex's six-character minimum and left visible. Ages are
            // clamped at zero when a timestamp lies after nowMillis. Tickets with a missing or
            // invalid timestamp sort last and get a null age.
            TicketSummary(
                id = ticket.id,
                topic = category?.label ?: HelpCopy.categoryGeneral,
                topicIcon = category?.icon ?: HxIcons.help,
                snippet = safeSupportText(ticket.messageText)
                    .lineSequence()
                    .firstOrNull { it.isNotBlank() }
                    ?.trim()
                    ?.let(::clip),
                status = TicketStatus.of(ticket.status),
                ageMillis = millis?.let { (nowMillis - it).coerceAtLeast(0L) },
            )
        }

/** Interpret a server thread author role into a neutral speaker. */
fun threadAuthor(role: String): ThreadAuthor = when (role.trim().lowercase(Locale.US).replace('-', '_')) {
    "support", "operator", "admin" -> ThreadAuthor.Support
    "user", "customer" -> ThreadAuthor.You
    else -> ThreadAuthor.Automatic
}

/** Map a server thread to chat bubbles, skipping empty entries. */
fun threadMessages(messages: List<SupportThreadMessage>, nowMillis: Long): List<ThreadMessage> =
    messages.filter { it.text.isNotBlank() }.map { message ->
        ThreadMessage(
            id = message.id,
            author = threadAuthor(message.role),
            text = safeSupportText(message.text).trim(),
            ageMillis = parseInstantMillis(message.createdAt)?.let { (nowMillis - it).coerceAtLeast(0L) },
        )
    }

/** Redact secrets from support text, including subscription link tokens. */
fun safeSupportText(text: String): String =
    SUBSCRIPTION_LINK_SECRET.replace(VeldarioRedactor.redact(text)) { it.groupValues[1] + "[redacted]" }

/** Parse an ISO-8601 instant into epoch millis, or null when blank or invalid. */
fun parseInstantMillis(value: String?): Long? =
    value?.trim()
        ?.takeIf { it.isNotEmpty() }
        ?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() }

/**
 * Trailing spaces before the ellipsis are dropped, so a 120-char line becomes its first 90 chars,
 * trimmed, plus one ellipsis: at most 91 chars.
 */
private fun clip(text: String): String =
    if (text.length <= SNIPPET_MAX) text else text.take(SNIPPET_MAX).trimEnd() + "\u2026"
