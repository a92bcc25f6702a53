/*
 * Tracks, per network name, which route fingerprints keep failing, which recently passed and which
 * were recently re-probed, all inside an immutable Book that each update function returns as a new
 * copy. Callers turn a route into a fingerprint, then report failures through strike and successes
 * through passed. Flag state is read back through isFlagged, flagged and demote, and recheckDue
 * with markRechecked spaces out re-probes of flagged routes. Maps are bounded to 64 fingerprints
 * per network and 8 networks, and prune drops rows whose time has run out. Times are
 * caller-supplied milliseconds, and a negative elapsed time never counts as live or recent.
 */
package com.veldario.vpn.core.vpn

import com.veldario.vpn.core.model.VpnRoute
import java.security.MessageDigest
import kotlinx.serialization.Serializable

/**
 * Per-network watchlist of routes. Repeated strikes within the strike window
 * flag a route for 24 h. Flagged rows are demoted to the bottom of candidate
 * order and re-probed at most every 2 h; a pass clears the flag.
 */
object NetworkFlagRules {

    /**
     * strikes holds summed weights since firstStrikeAt, while lastStrikeAt decides which entries
     * survive trimming and network capping.
     */
    @Serializable
    data class Entry(
        val strikes: Int,
        val firstStrikeAt: Long,
        val lastStrikeAt: Long,
        /** 0 ⇒ not flagged; otherwise when the flag was earned (24 h entitlement). */
        val flaggedAt: Long = 0L,
    )

    /** network → fingerprint → entry */
    @Serializable
    data class Book(
        val networks: Map<String, Map<String, Entry>> = emptyMap(),
        val passes: Map<String, Map<String, Long>> = emptyMap(),
        /** network → fingerprint → last recheck time (rate-limits flagged re-probes) */
        val rechecks: Map<String, Map<String, Long>> = emptyMap(),
    )

    /**
     * Strikes only accumulate while now minus firstStrikeAt lies within this window, both ends
     * inclusive.
     */
    const val STRIKE_WINDOW_MS = 6 * 60 * 60 * 1000L
    /** Flagged-route entitlement (24 h). */
    const val FLAG_TTL_MS = 24 * 60 * 60 * 1000L
    /** Number of strikes after which a route is flagged. */
    const val STRIKES_TO_FLAG = 2
    /**
     * Enforced by keeping the entries or networks with the newest timestamps.
     */
    const val MAX_ENTRIES_PER_NETWORK = 64
    const val MAX_NETWORKS = 8
    /** A flagged route is re-probed at most once per this interval to win it back. */
    const val RECHECK_FLAGGED_MS = 2 * 60 * 60 * 1000L

    /**
     * Host, transport and SNI are trimmed and lowercased, but path keeps its case, and rowTag is
     * appended only when non-blank. The result is the first 16 hex characters of the SHA-256
     * digest.
     */
    fun fingerprint(route: VpnRoute): String {
        val canon = listOf(
            route.host.trim().lowercase(),
            route.port.toString(),
            route.transport.trim().lowercase(),
            route.sni?.trim()?.lowercase().orEmpty(),
            route.path?.trim().orEmpty(),
        ).joinToString("|").let { base ->
            val tag = route.rowTag?.trim()
            if (tag.isNullOrEmpty()) base else "$base|$tag"
        }
        return MessageDigest.getInstance("SHA-256")
            .digest(canon.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
            .take(FINGERPRINT_LEN)
    }

    fun strike(
        book: Book,
        network: String,
        fingerprint: String,
        now: Long,
        weight: Int = 1,
    ): Book {
        val current = book.networks[network] ?: emptyMap()
        val prior = current[fingerprint]?.takeIf { entry ->
            val withinStrikeWindow = now - entry.firstStrikeAt in 0..STRIKE_WINDOW_MS
            withinStrikeWindow || entry.flaggedAt > 0L
        }
        // weight is raised to at least 1, so a call with weight 2 flags a fresh route in one step.
        // Example: a strike at 0 h gives 1, a strike at 3 h gives 2 and flags.
        val nextStrikes = (prior?.strikes ?: 0) + weight.coerceAtLeast(1)
        // A live flag keeps its original time, so further strikes do not extend the 24 h. An
        // expired flag yields 0 here, and the strike count then re-flags at now.
        val keepFlag = prior?.flaggedAt?.takeIf { it > 0L && isLive(prior, now) } ?: 0L
        val flaggedAt = when {
            keepFlag > 0L -> keepFlag
            nextStrikes >= STRIKES_TO_FLAG -> now
            else -> 0L
        }
        val next = Entry(
            strikes = nextStrikes,
            firstStrikeAt = (prior?.firstStrikeAt ?: now),
            lastStrikeAt = now,
            flaggedAt = flaggedAt,
        )
        val net = (current - fingerprint) + (fingerprint to next)
        // The entry just written has lastStrikeAt = now, so it ranks among the newest when the map
        // is cut to 64.
        val trimmed = trim(net)
        // cap never evicts the network just struck.
        return book.copy(networks = cap(book.networks - network + (network to trimmed), network))
    }

    fun passed(book: Book, network: String, fingerprint: String, now: Long): Book {
        // Removing the strike entry clears any flag, and a network left empty is dropped entirely.
        val net = (book.networks[network] ?: emptyMap()) - fingerprint
        val nets = if (net.isEmpty()) book.networks - network else book.networks + (network to net)
        val merged = (book.passes[network] ?: emptyMap()) + (fingerprint to now)
        val capped = if (merged.size <= MAX_ENTRIES_PER_NETWORK) merged
            else merged.entries.sortedByDescending { it.value }.take(MAX_ENTRIES_PER_NETWORK)
                .associate { it.key to it.value }
        // The recheck record goes too, so a later flag starts with a re-probe due at once.
        val recheckNet = (book.rechecks[network] ?: emptyMap()) - fingerprint
        val rechecks = if (recheckNet.isEmpty()) book.rechecks - network
            else book.rechecks + (network to recheckNet)
        return Book(nets, capPasses(book.passes + (network to capped), network), rechecks)
    }

    /** Whether a flagged route has not been re-probed within the last 2 h. */
    fun recheckDue(book: Book, network: String, fingerprint: String, now: Long): Boolean {
        if (!isFlagged(book, network, fingerprint, now)) return false
        val last = book.rechecks[network]?.get(fingerprint) ?: return true
        val elapsed = now - last
        // Example: last recheck at 10:00 gives not due at 11:59 and due at 12:00; a last time
        // after now also counts as due.
        return elapsed !in 0 until RECHECK_FLAGGED_MS
    }

    fun markRechecked(book: Book, network: String, fingerprint: String, now: Long): Book {
        val net = (book.rechecks[network] ?: emptyMap()) + (fingerprint to now)
        val capped = if (net.size <= MAX_ENTRIES_PER_NETWORK) net
            else net.entries.sortedByDescending { it.value }.take(MAX_ENTRIES_PER_NETWORK)
                .associate { it.key to it.value }
        // capPasses works on any fingerprint-to-time map, so it caps recheck networks as well.
        return book.copy(rechecks = capPasses(book.rechecks + (network to capped), network))
    }

    fun passedRecently(book: Book, network: String, fingerprint: String, now: Long): Boolean {
        val at = book.passes[network]?.get(fingerprint) ?: return false
        val elapsed = now - at
        return elapsed in 0 until FLAG_TTL_MS
    }

    fun isFlagged(book: Book, network: String, fingerprint: String, now: Long): Boolean {
        val entry = book.networks[network]?.get(fingerprint) ?: return false
        return entry.flaggedAt > 0L && isLive(entry, now)
    }

    fun flagged(book: Book, network: String, now: Long): Set<String> =
        (book.networks[network] ?: emptyMap())
            .filterValues { it.flaggedAt > 0L && isLive(it, now) }
            .keys

    fun prune(book: Book, now: Long): Book {
        // Flagged entries live for 24 h from flaggedAt; unflagged ones only while inside the
        // strike window.
        val nets = book.networks.mapValues { (_, byFingerprint) ->
            byFingerprint.filterValues { entry ->
                if (entry.flaggedAt > 0L) isLive(entry, now)
                else now - entry.firstStrikeAt in 0..STRIKE_WINDOW_MS
            }
        }.filterValues { it.isNotEmpty() }
        val passes = book.passes.mapValues { (_, byFingerprint) ->
            byFingerprint.filterValues { now - it in 0 until FLAG_TTL_MS }
        }.filterValues { it.isNotEmpty() }
        val rechecks = book.rechecks.mapValues { (_, byFingerprint) ->
            byFingerprint.filterValues { now - it in 0 until FLAG_TTL_MS }
        }.filterValues { it.isNotEmpty() }
        // Returns the same instance when nothing was removed, so an identity check detects no
        // change.
        if (nets == book.networks && passes == book.passes && rechecks == book.rechecks) return book
        return Book(nets, passes, rechecks)
    }

    /** Flagged ids sink to the bottom of candidate order. */
    fun <T> demote(ids: List<T>, isFlagged: (T) -> Boolean): List<T> {
        val (bad, good) = ids.partition(isFlagged)
        // partition keeps relative order in both halves. When every id or no id is flagged, the
        // input list itself is returned.
        return if (bad.isEmpty() || good.isEmpty()) ids else good + bad
    }

    /**
     * A flag counts only for elapsed times in [0, 24 h).
     */
    private fun isLive(entry: Entry, now: Long): Boolean =
        now - entry.flaggedAt in 0 until FLAG_TTL_MS

    /**
     * When over the limit, keeps the 64 entries struck most recently.
     */
    private fun trim(entries: Map<String, Entry>): Map<String, Entry> {
        if (entries.size <= MAX_ENTRIES_PER_NETWORK) return entries
        return entries.entries
            .sortedByDescending { it.value.lastStrikeAt }
            .take(MAX_ENTRIES_PER_NETWORK)
            .associate { it.key to it.value }
    }

    private fun capPasses(
        networks: Map<String, Map<String, Long>>,
        keep: String,
    ): Map<String, Map<String, Long>> {
        // Networks are ranked by their newest time, and keep is given Long.MAX_VALUE so the
        // network being updated is never cut.
        if (networks.size <= MAX_NETWORKS) return networks
        return networks.entries
            .sortedByDescending { (name, byFingerprint) ->
                if (name == keep) Long.MAX_VALUE else byFingerprint.values.maxOf { it }
            }
            .take(MAX_NETWORKS)
            .associate { it.key to it.value }
    }

    private fun cap(
        networks: Map<String, Map<String, Entry>>,
        keep: String,
    ): Map<String, Map<String, Entry>> {
        if (networks.size <= MAX_NETWORKS) return networks
        return networks.entries
            .sortedByDescending { (name, byFingerprint) ->
                if (name == keep) Long.MAX_VALUE else byFingerprint.values.maxOf { it.lastStrikeAt }
            }
            .take(MAX_NETWORKS)
            .associate { it.key to it.value }
    }

    private const val FINGERPRINT_LEN = 16
}
