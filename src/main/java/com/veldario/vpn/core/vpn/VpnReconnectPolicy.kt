package com.veldario.vpn.core.vpn

/**
 * Политика переподключения: выбор кандидата на восстановление, лесенка пауз между
 * раундами и джиттер к ним.
 */
object VpnReconnectPolicy {

    /**
     * Rounds count from 1: round 1 waits 5 s, and round 8 and every later round stay at 600 s.
     */
    private val RETRY_BACKOFF_SECONDS = intArrayOf(5, 15, 30, 60, 120, 180, 300, 600)

    /**
     * Каждый четвёртый РАУНД проходит по всем подходящим подпискам, а не только по
     * выбранной и последней рабочей.
     */
    const val FULL_LADDER_EVERY = 4

    /**
     * Сеть сменилась меньше этого назад — смена считается свежей: на тот же маршрут
     * разрешён лишний повтор, и повтор не пропускается.
     */
    const val RECENT_NETWORK_CHANGE_MS = 15_000L

    /**
     * Минимальный интервал между авто-попытками после смены сети.
     */
    const val NETWORK_RETRY_MIN_INTERVAL_MS = 60_000L

    /**
     * Uses the same clamping: round 1 waits 15 s, and round 6 and later stay at 300 s.
     */
    private val OFFLINE_RECHECK_SECONDS = intArrayOf(15, 30, 45, 90, 180, 300)

    /** Джиттер — не больше 20% от базового интервала. */
    private const val MAX_JITTER_RATIO = 0.20

    /** Первый ещё не опробованный кандидат, подходящий по [isEligible]. */
    fun nextCandidate(
        selectedSubscriptionId: String,
        candidates: List<VpnRecoveryCandidate>,
        triedCandidateIds: Set<String>,
        automaticSwitchEnabled: Boolean,
        selectedServiceGroupId: String = "",
        hardFailure: Boolean = false,
    ): VpnRecoveryCandidate? {
        // List order is the priority order. Returns null when every eligible candidate has been
        // tried or none is eligible.
        return candidates.firstOrNull { candidate ->
            candidate.candidateId !in triedCandidateIds &&
                isEligible(candidate, selectedSubscriptionId, selectedServiceGroupId, automaticSwitchEnabled, hardFailure)
        }
    }

    /**
     * Подходит кандидат при включённом автопереключении, из той же подписки, либо при
     * жёстком отказе — из той же группы серверов.
     */
    fun isEligible(
        candidate: VpnRecoveryCandidate,
        selectedSubscriptionId: String,
        selectedServiceGroupId: String,
        automaticSwitchEnabled: Boolean,
        hardFailure: Boolean,
    ): Boolean {
        // last-resort берётся только при жёстком отказе.
        if (candidate.lastResort && !hardFailure) return false
        // Automatic switching admits any subscription, but the last-resort check above still
        // applies first.
        return automaticSwitchEnabled ||
            candidate.subscriptionId == selectedSubscriptionId ||
            (hardFailure && sameServiceGroup(candidate.serviceGroupId, selectedServiceGroupId))
    }

    /**
     * Blank ids never match, so two candidates without a group are not treated as one group.
     */
    fun sameServiceGroup(a: String, b: String): Boolean = a.isNotBlank() && a == b

    /**
     * Round 0 and negative rounds fall back to the first step.
     */
    fun retryDelaySeconds(round: Int): Int =
        RETRY_BACKOFF_SECONDS[(round - 1).coerceIn(0, RETRY_BACKOFF_SECONDS.lastIndex)]

    /**
     * Паузы между проверками в режиме ОФФЛАЙН.
     */
    fun offlineRecheckDelaySeconds(round: Int): Int =
        OFFLINE_RECHECK_SECONDS[(round - 1).coerceIn(0, OFFLINE_RECHECK_SECONDS.lastIndex)]

    /**
     * Что пробовать в раунде. Вне полного прохода — только выбранная и последняя рабочая
     * подписки (если они среди подходящих). Раз в [FULL_LADDER_EVERY] раундов или когда их
     * нет — к ним добавляется весь список подходящих, без повторов.
     */
    fun retryCandidates(
        round: Int,
        pickSubscriptionId: String?,
        lastWorkingSubscriptionId: String?,
        eligibleSubscriptionIds: List<String>,
    ): List<String> {
        // Keeps the pick before the last working subscription and drops blank or ineligible ids.
        val focused = listOfNotNull(pickSubscriptionId, lastWorkingSubscriptionId)
            .filter { it.isNotBlank() && it in eligibleSubscriptionIds }
        // && binds tighter than ||, so the full list is added when the round is a positive
        // multiple of 4 (4, 8, …) or when focused is empty.
        val ordered = if (round > 0 && round % FULL_LADDER_EVERY == 0 || focused.isEmpty()) {
            focused + eligibleSubscriptionIds
        } else {
            focused
        }
        // distinct keeps first occurrences, so focused ids stay at the front with no duplicates.
        return ordered.distinct()
    }

    /**
     * Сколько повторов на ОДНОМ маршруте допустимо: два, если сеть сменилась меньше
     * [RECENT_NETWORK_CHANGE_MS] назад, иначе один.
     */
    fun shouldRetrySameRoute(sameRouteRetries: Int, msSinceNetworkChange: Long): Boolean {
        // 14 999 ms since the change allows 2 retries, while 15 000 ms allows 1. A negative value
        // also allows only 1.
        val allowed = if (msSinceNetworkChange in 0 until RECENT_NETWORK_CHANGE_MS) 2 else 1
        return sameRouteRetries < allowed
    }

    /**
     * Пропустить повтор на том же маршруте, если его проверка провалилась, либо ещё не
     * завершена, а другой маршрут уже прошёл. После свежей смены сети не пропускаем.
     */
    fun skipSameRouteRetry(
        pickVerdict: RouteCheckBoard.Verdict,
        anotherRoutePassed: Boolean,
        recentNetworkChange: Boolean = false,
    ): Boolean = !recentNetworkChange &&
        (pickVerdict == RouteCheckBoard.Verdict.FAILED ||
            (pickVerdict == RouteCheckBoard.Verdict.PENDING && anotherRoutePassed))

    /**
     * Когда разрешена авто-попытка после смены сети. Первая возможность — сразу после
     * паузы [settleMs]; дальше не чаще [NETWORK_RETRY_MIN_INTERVAL_MS].
     */
    fun networkRetryAt(
        nowMs: Long,
        lastNetworkRetryAtMs: Long,
        settleMs: Long,
    ): Long {
        // A negative value means there was no previous network retry.
        val allowedAt = if (lastNetworkRetryAtMs < 0) {
            nowMs
        } else {
            lastNetworkRetryAtMs + NETWORK_RETRY_MIN_INTERVAL_MS
        }
        // Example: last retry at 100 000, now 120 000, settle 5 000 gives max(125 000, 160 000) =
        // 160 000.
        return maxOf(nowMs + settleMs, allowedAt)
    }

    /**
     * Длительность в мс = базовый интервал + джиттер, детерминированный от [jitterFraction] ∈ [0,1]
     * (≤ +20% к базе).
     */
    fun delayWithJitterMillis(baseSeconds: Int, jitterFraction: Double): Long {
        // Example: 30 s with fraction 0.5 gives 30 000 + 3 000 = 33 000 ms. A negative base gives
        // 0.
        val baseMs = baseSeconds.coerceAtLeast(0) * 1000L
        val f = jitterFraction.coerceIn(0.0, 1.0)
        return baseMs + (baseMs * MAX_JITTER_RATIO * f).toLong()
    }
}
