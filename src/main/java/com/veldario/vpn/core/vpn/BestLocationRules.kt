package com.veldario.vpn.core.vpn

import com.veldario.vpn.core.config.LocationHealthGrade
import kotlinx.serialization.Serializable

/**
 * The pure rules behind “Best location”.
 *
 * Between the *countries* a user can reach, which one answers the button best *right now*?
 *
 * Each candidate is ranked by:
 *  - **health** — the country's current health grade,
 *  - **success rate** — how connects on the country's first row have ended,
 *  - **carrier score** — how that row has reached the open internet before,
 *  - **latency**, and the share of flagged rows in the country.
 *
 * No usable candidate? No choice.
 *
 * The pick also **sticks**: a previously picked country that is not failing and not graded poor
 * keeps winning.
 *
 * Pure — no Android, no store, no state.
 */
object BestLocationRules {

    /** A failed Best connect keeps the country to try from last, for this long — then it is fair game again. */
    const val FAILED_PICK_COOLDOWN_MS = 30 * 60 * 1000L

    /** Score added per health grade. */
    private const val HEALTH_HEALTHY = 30.0
    private const val HEALTH_DEGRADED = -15.0
    private const val HEALTH_POOR = -60.0

    /** Weight of the success rate around its midpoint. */
    private const val RELIABILITY_WEIGHT = 40.0

    /** Carrier score for a row that was never measured: neither rewarded nor punished. */
    private const val NEUTRAL_CARRIER = 50.0

    private const val LATENCY_CAP_MS = 2_000L
    private const val LATENCY_DIVISOR = 50.0   // 100 ms costs 2 score units

    /** Penalty for a country whose rows are all flagged; scaled by the flagged share. */
    private const val FLAGGED_PENALTY = 20.0

    /**
     * One country as Best sees it.
     *
     * @param rankedIds the country's subscriptions, best-ranked first — the ladder.
     * @param available `false` when the country cannot be used right now.
     */
    data class Candidate(
        val countryCode: String,
        val rankedIds: List<String>,
        val available: Boolean = true,
        val healthGrade: LocationHealthGrade = LocationHealthGrade.Unknown,
        val latencyMs: Long? = null,
    )

    /**
     * The country Best answered with, and when its connects last succeeded or failed.
     */
    @Serializable
    data class Pick(
        val countryCode: String,
        val subscriptionId: String,
        /** The country's full ladder at pick time. */
        val countryIds: List<String> = emptyList(),
        val pickedAt: Long = 0L,
        val lastOkAt: Long = 0L,
        val lastFailAt: Long = 0L,
    ) {
        /** This pick's last connect ended in a failure. */
        val failing: Boolean get() = lastFailAt > 0 && lastFailAt >= lastOkAt
    }

    /** Why this country was chosen. */
    enum class Why { Kept, Scored, OnlyChoice }

    data class Choice(val pick: Pick, val why: Why)

    /**
     * The country Best answers with, or null when there is nothing to answer with.
     *
     * @param candidates one candidate per country.
     * @param previous what Best last answered with, if anything.
     * @param isFlagged true for a flagged row.
     * @param carrierScore 0..100 carrier score for a subscription's id, null = unmeasured.
     * @param successRate 0..1 success rate for a subscription's id, null = unmeasured.
     * @param preferredOrder country order that only breaks score ties.
     */
    fun choose(
        candidates: List<Candidate>,
        previous: Pick?,
        now: Long,
        isFlagged: (String) -> Boolean = { false },
        carrierScore: (String) -> Double? = { null },
        successRate: (String) -> Double? = { null },
        preferredOrder: List<String> = emptyList(),
    ): Choice? {
        // Dropping blank codes and empty ladders here means firstRow can always take a first row.
        val open = candidates.filter { it.available && it.countryCode.isNotBlank() && it.rankedIds.isNotEmpty() }
        if (open.isEmpty()) return null

        // Prefer countries that still have an unflagged row; if none do, keep them all.
        val sound = open.filter { c -> c.rankedIds.any { !isFlagged(it) } }.ifEmpty { open }

        // Sticky: Best keeps answering the same place while that place is still working.
        previous?.let { prev ->
            val sticky = sound.firstOrNull { it.countryCode == prev.countryCode }
            // A kept pick skips scoring and the cooldown entirely. It holds only while its country
            // survives the flag filter, its last connect did not fail, and its grade is not Poor.
            if (sticky != null && !prev.failing && sticky.healthGrade != LocationHealthGrade.Poor) {
                // The row that last worked stays in use while it is unflagged, even if it is no
                // longer first on the ladder.
                val id = firstRow(sticky, isFlagged, preferred = prev.subscriptionId)
                return Choice(prev.copy(subscriptionId = id, countryIds = sticky.rankedIds), Why.Kept)
            }
        }

        // A country whose tunnel failed us recently steps aside — unless it is all there is.
        val usable = sound.filterNot { c ->
            previous != null && previous.failing && c.countryCode == previous.countryCode &&
                now - previous.lastFailAt in 0 until FAILED_PICK_COOLDOWN_MS
        }.ifEmpty { sound }

        // This list is never empty: each filter above falls back to its input. The stable sort
        // plus both tie-breaks makes the result deterministic.
        val best = usable
            .sortedWith(
                compareByDescending<Candidate> { score(it, isFlagged, carrierScore, successRate) }
                    // Earlier in the preferred order wins a tie, then alphabetical.
                    .thenBy { preferredOrder.indexOf(it.countryCode).let { i -> if (i < 0) Int.MAX_VALUE else i } }
                    .thenBy { it.countryCode },
            )
            .first()

        val id = firstRow(best, isFlagged, preferred = null)
        // OnlyChoice also covers the case where the cooled-down country was the only one left and
        // was let back in.
        val why = if (usable.size == 1) Why.OnlyChoice else Why.Scored
        // A fresh pick starts with no outcomes, so it is not failing until a connect reports back.
        return Choice(Pick(best.countryCode, id, best.rankedIds, now), why)
    }

    /**
     * The score itself: carrier score, health and success rate of the first row, latency,
     * minus a penalty for the share of flagged rows.
     */
    fun score(
        candidate: Candidate,
        isFlagged: (String) -> Boolean,
        carrierScore: (String) -> Double?,
        successRate: (String) -> Double?,
    ): Double {
        val row = firstRow(candidate, isFlagged, preferred = null)
        // NaN counts as unmeasured. Out-of-range scores are clamped to 0..100.
        val carrier = carrierScore(row)?.takeIf { !it.isNaN() }?.coerceIn(0.0, 100.0) ?: NEUTRAL_CARRIER

        val health = when (candidate.healthGrade) {
            LocationHealthGrade.Healthy -> HEALTH_HEALTHY
            LocationHealthGrade.Degraded -> HEALTH_DEGRADED
            LocationHealthGrade.Poor -> HEALTH_POOR
            LocationHealthGrade.Unknown -> 0.0 // no opinion is neither bonus nor punishment
        }

        // Success rate centred on 0.5: a good rate adds, a bad one subtracts, unmeasured is neutral.
        val reliability = successRate(row)?.takeIf { !it.isNaN() }
            ?.let { (it.coerceIn(0.0, 1.0) - 0.5) * RELIABILITY_WEIGHT } ?: 0.0

        // A missing or non-positive latency counts as unmeasured. Otherwise it is capped at 2 000
        // ms, so 250 ms costs 5 units and anything from 2 000 ms up costs 40.
        val latency = candidate.latencyMs?.takeIf { it > 0 }?.let { -(it.coerceAtMost(LATENCY_CAP_MS) / LATENCY_DIVISOR) } ?: 0.0

        val flagged = candidate.rankedIds.count(isFlagged)
        // This is the share of flagged rows, not their count. With 1 of 4 rows flagged the penalty
        // is 0.25 × 20 = 5. Inside choose the ladder is never empty here.
        val flagPenalty = (flagged.toDouble() / candidate.rankedIds.size) * FLAGGED_PENALTY

        // Worked example: carrier 80, Healthy +30, success 0.9 gives +16, 250 ms gives −5, and 1
        // of 4 flagged gives −5. The total is 116.
        return carrier + health + reliability + latency - flagPenalty
    }

    /**
     * Fold one connect's outcome into the pick — or null when the subscription does not belong to it.
     */
    fun recordOutcome(pick: Pick, subscriptionId: String, ok: Boolean, now: Long): Pick? = when {
        // Any row on the pick's ladder counts. A success moves the pick onto that row. A failure
        // leaves the row unchanged and only stamps lastFailAt. A failure and a success at the same
        // instant leave the pick failing.
        subscriptionId == pick.subscriptionId || subscriptionId in pick.countryIds ->
            if (ok) pick.copy(subscriptionId = subscriptionId, lastOkAt = now)
            else pick.copy(lastFailAt = now)
        else -> null
    }

    /** The first non-flagged row in ladder order, or [preferred] when it is one of them. */
    private fun firstRow(candidate: Candidate, isFlagged: (String) -> Boolean, preferred: String?): String {
        val rows = candidate.rankedIds.filterNot(isFlagged)
        return when {
            // The preferred row wins only while it is unflagged.
            preferred != null && preferred in rows -> preferred
            rows.isNotEmpty() -> rows.first()
            else -> candidate.rankedIds.first() // every row flagged — still a row
        }
    }
}
