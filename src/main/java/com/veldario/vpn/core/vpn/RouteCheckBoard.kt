package com.veldario.vpn.core.vpn

/**
 * Tracks the link-probe rounds of a set of candidates: when each round is
 * queued, started and answered, and the verdict it settles on. A round settles
 * PASSED, FAILED or UNJUDGED; once its cap passes with no answer it counts as
 * FAILED.
 *
 * Launching is bounded: [startQueued] starts at most a given number of queued
 * rounds, and [running] counts started rounds that are still unanswered and
 * inside their cap.
 *
 * Admission ([decide]) follows the order of the given keys: the first
 * candidate that passed decides, and while anything above it is still pending
 * the decision waits, up to a patience counted from when the first pass
 * landed.
 */
class RouteCheckBoard(private val capMs: Long, private val slowCapMs: Long = capMs) {

    private class Entry(val token: Long, val requestedAt: Long, val capMs: Long) {
        /**
         * A value of -1 means not started, and every check is "< 0", so the times passed in as now
         * are expected to be non-negative.
         */
        var startedAt = -1L
        // null until the round is answered (or recorded as late).
        var outcome: RouteCheckOutcome? = null
        // When the outcome was settled; set together with [outcome].
        var answeredAt = -1L
    }

    data class Launch(val key: String, val token: Long)

    private val entries = LinkedHashMap<String, Entry>()
    private var lastToken = 0L

    /** Queues a round, if the key has no current one. Returns `false` when it had one. */
    fun request(key: String, now: Long, notBefore: Long, maxAgeMs: Long = Long.MAX_VALUE, slow: Boolean = false): Boolean {
        if (verdict(key, now, notBefore, maxAgeMs) != Verdict.UNKNOWN) return false
        // Removing before inserting puts the new round at the end of the map's order, so it queues
        // behind the others. A plain put on an existing key would keep the old position.
        entries.remove(key)
        // Tokens only grow, across all keys and across clear(), so an answer from a replaced round
        // never matches its successor.
        lastToken += 1
        // Slow rounds run under the larger of the two caps.
        entries[key] = Entry(lastToken, now, if (slow) maxOf(capMs, slowCapMs) else capMs)
        return true
    }

    /** Starts up to the given number of queued rounds, in queue order. Queued
     *  rounds requested before `notBefore` that never started are discarded
     *  first, never started late. */
    fun startQueued(now: Long, slots: Int, notBefore: Long = Long.MIN_VALUE): List<Launch> {
        // A stale unstarted round is dropped here even when slots is zero.
        entries.entries.removeAll { it.value.startedAt < 0L && it.value.requestedAt < notBefore }
        if (slots <= 0) return emptyList()
        val launches = mutableListOf<Launch>()
        for ((key, entry) in entries) {
            if (launches.size >= slots) break
            if (entry.startedAt < 0L) {
                entry.startedAt = now
                launches += Launch(key, entry.token)
            }
        }
        return launches
    }

    /** Rounds still holding a launch slot: started, unanswered, inside
     *  their cap. */
    fun running(now: Long): Int = entries.values.count {
        // A round past its cap frees its slot without any record() call.
        it.startedAt >= 0L && it.outcome == null && now - it.startedAt < it.capMs
    }

    /** Whether any round is queued but not yet started. */
    fun hasQueued(): Boolean = entries.values.any { it.startedAt < 0L }

    /** Records the round's outcome. Returns whether it was current — the token
     *  keeps an old round's answer from speaking for a new one. */
    fun record(key: String, token: Long, outcome: RouteCheckOutcome, answeredAt: Long): Boolean {
        val entry = entries[key] ?: return false
        // Duplicate answers and answers for rounds that never started are ignored.
        if (entry.token != token || entry.outcome != null || entry.startedAt < 0L) return false
        // An answer arriving at or past the cap counts as FAILED, settled at
        // the moment the cap ran out.
        val timedOut = answeredAt - entry.startedAt >= entry.capMs
        entry.outcome = if (timedOut) RouteCheckOutcome.Failed else outcome
        // For example, startedAt 1000, cap 500 and answeredAt 1700 give Failed, settled at 1500.
        entry.answeredAt = if (timedOut) entry.startedAt + entry.capMs else answeredAt
        return true
    }

    fun verdict(
        key: String,
        now: Long,
        notBefore: Long,
        maxAgeMs: Long = Long.MAX_VALUE,
    ): Verdict {
        val entry = entries[key] ?: return Verdict.UNKNOWN
        if (entry.requestedAt < notBefore) return Verdict.UNKNOWN
        // A started round with no answer counts as failed from the moment its
        // cap ran out, not from when it is next looked at.
        val expired = entry.outcome == null && entry.startedAt >= 0L &&
            now - entry.startedAt >= entry.capMs
        val answeredAt = when {
            entry.outcome != null -> entry.answeredAt
            expired -> entry.startedAt + entry.capMs
            else -> return Verdict.PENDING
        }
        // A verdict older than maxAgeMs no longer counts.
        if (now - answeredAt > maxAgeMs) return Verdict.UNKNOWN
        // An expired round still has a null outcome, so it falls to the else branch and reads
        // FAILED.
        return when (entry.outcome) {
            is RouteCheckOutcome.Passed -> Verdict.PASSED
            RouteCheckOutcome.Unjudged -> Verdict.UNJUDGED
            else -> Verdict.FAILED
        }
    }

    data class Decision(
        /** Every candidate that passed or is unjudged, regular tier first,
         *  each tier in the given order. */
        val admitted: List<String>,
        /** The candidates that passed, in the same order. */
        val passed: List<String>,
    )

    /**
     * Admission over a ranked order, the first passing candidate deciding.
     *
     * Keys not in [lastResort] form the first tier, the rest the second; a
     * tier is only looked at when the one before it has no pass. Returns null
     * while a tier without a pass still has a pending round, or while a round
     * above the tier's first pass is pending and less than [patienceMs] has
     * gone by since the earliest pass in that tier was answered.
     */
    fun decide(
        keys: List<String>,
        now: Long,
        notBefore: Long,
        patienceMs: Long,
        /** Candidates considered only when no other candidate passed. */
        lastResort: Set<String> = emptySet(),
    ): Decision? {
        // Verdicts are read once, with no age limit.
        val verdicts = keys.associateWith { verdict(it, now, notBefore) }
        val tiers = listOf(
            keys.filterNot { it in lastResort },
            keys.filter { it in lastResort },
        )
        for (tier in tiers) {
            val firstPassSlot = tier.indexOfFirst { verdicts[it] == Verdict.PASSED }
            if (firstPassSlot < 0) {
                // The next tier is only considered once none of this tier's
                // rounds is pending.
                if (tier.any { verdicts[it] == Verdict.PENDING }) return null
                continue
            }
            val pendingAbove = tier.take(firstPassSlot)
                .any { verdicts[it] == Verdict.PENDING }
            // Patience runs from the earliest pass anywhere in the tier, not from the first slot's
            // pass. With that pass answered at 1000 and patience 300, a pending slot above it
            // holds the decision until now reaches 1300.
            if (pendingAbove &&
                now - firstPassAt(tier, verdicts) < patienceMs
            ) return null
            // Reaching this point with no pass in either tier still yields a Decision, with passed
            // empty and admitted holding any UNJUDGED keys.
            break
        }
        /**
         * Both tiers are listed whichever tier decided, so last-resort keys that passed also
         * appear.
         */
        val order = tiers.flatten()
        return Decision(
            admitted = order.filter {
                verdicts[it] == Verdict.PASSED || verdicts[it] == Verdict.UNJUDGED
            },
            passed = order.filter { verdicts[it] == Verdict.PASSED },
        )
    }

    /**
     * The earliest time after [now] at which this board's verdicts, for the
     * given keys, could change without another probe answering — a started
     * round hitting its cap, or a pass aging past the shorter of [patienceMs]
     * and its cap. Null when no such moment is left.
     */
    fun nextChangeAt(keys: List<String>, now: Long, notBefore: Long, patienceMs: Long): Long? {
        // Rounds requested before notBefore are skipped, matching their UNKNOWN verdict.
        val changes = keys.mapNotNull { entries[it] }
            .filter { it.requestedAt >= notBefore }
            .flatMap { entry ->
                listOfNotNull(
                    (entry.startedAt + entry.capMs).takeIf {
                        entry.startedAt >= 0L && entry.outcome == null
                    },
                    // Only a pass gets this second moment.
                    (entry.answeredAt + minOf(patienceMs, entry.capMs))
                        .takeIf { entry.outcome?.let {
                            it is RouteCheckOutcome.Passed
                        } == true },
                )
            }
        // Moments at or before now are dropped, so an already expired round adds nothing.
        return changes.filter { it > now }.minOrNull()
    }

    fun clear() = entries.clear()

    /**
     * Long.MAX_VALUE is returned only when nothing in the tier passed.
     */
    private fun firstPassAt(tier: List<String>, verdicts: Map<String, Verdict>): Long {
        return tier.filter { verdicts[it] == Verdict.PASSED }
            .mapNotNull { entries[it]?.answeredAt }
            .minOrNull() ?: Long.MAX_VALUE
    }

    enum class Verdict {
        /** The round passed. */
        PASSED,
        /** The round failed or ran past its cap. */
        FAILED,
        /** The round was answered but could not be judged. Admission lists
         *  it among the admitted, not among the passed. */
        UNJUDGED,
        /** The round has not been answered and is still inside its cap, or
         *  has not started. */
        PENDING,
        /** No current round — never requested, requested before `notBefore`,
         *  or settled longer ago than `maxAgeMs`. */
        UNKNOWN,
    }
}
