package com.veldario.vpn.ui.shell

import androidx.lifecycle.viewModelScope
import com.veldario.vpn.core.data.RefusedRetryGate
import com.veldario.vpn.core.data.SubscriptionAutoRefresh
import com.veldario.vpn.core.telemetry.ProblemSignals
import com.veldario.vpn.ui.copy.HxFormat
import com.veldario.vpn.ui.screens.languageAwareText
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withTimeoutOrNull

// Parallelism cap for the backend pulls in [refreshAllSubscriptions].
private const val REFRESH_PARALLELISM = 4

// Total wall-clock budget for the "refresh all" ([refreshAllSubscriptions]).
// Past it the pulls keep running in the background instead of blocking the
// caller.
const val REFRESH_ALL_BUDGET_MS: Long = 20_000L

/**
 * Pulls every subscription source through the repository, at most
 * [REFRESH_PARALLELISM] at a time, waiting up to [budgetMs] for them.
 *
 * A manual refresh ([userInitiated] = true) marks the auto-refresh as done
 * and pulls every source. An automatic pull ([userInitiated] = false) skips
 * sources that [automaticPullAllowed] refuses.
 *
 * Returns true when at least one source refreshed or there was nothing to
 * refresh.
 */
suspend fun VeldarioAppViewModel.refreshAllSubscriptions(
    userInitiated: Boolean,
    budgetMs: Long = REFRESH_ALL_BUDGET_MS,
): Boolean {
    // Marked before pulling, whatever the outcome.
    if (userInitiated) {
        autoRefresh?.markRefreshed()
    }
    val sourceIds =
        SubscriptionAutoRefresh
            .sourceIds(dashboard)
            .filter { userInitiated || automaticPullAllowed(it) }
    // One shared semaphore means all jobs start at once, but only 4 pull together; with 6 sources,
    // two wait for a free permit, and that waiting counts against the budget.
    val permits = Semaphore(REFRESH_PARALLELISM)
    // Atomic because up to four pulls complete concurrently on the scope's dispatcher.
    val succeeded = AtomicInteger(0)
    val jobs =
        sourceIds.map { sourceId ->
            viewModelScope.launch {
                permits.withPermit {
                    // Per-subscription isolation: one failing source must not
                    // block or abort the others.
                    if (runCatching { repository.refreshSubscription(sourceId) }.isSuccess) {
                        succeeded.incrementAndGet()
                    }
                }
            }
        }
    // Timing out only stops this wait, not the pulls: they were launched in viewModelScope rather
    // than inside this block, so they keep running and may still increment the counter afterwards.
    val finishedInBudget = withTimeoutOrNull(budgetMs) { jobs.joinAll() } != null
    // Render the freshest state we have now — anything that landed so far, or
    // just the unchanged previous dashboard when nothing did — instead of
    // spinning forever on nothing.
    reloadNow()
    if (!finishedInBudget) {
        // Stragglers are still running; reload again once they all finish.
        viewModelScope.launch {
            jobs.joinAll()
            reloadNow(true)
        }
    }
    // Read once, so pulls finishing after the budget never change the return value, the signal or
    // the snackbar. For example, with 6 sources, 4 done and 2 pending, this reports "4 of 6" even
    // if the other two succeed later.
    val succeededCount = succeeded.get()
    val ok = succeededCount > 0 || sourceIds.isEmpty()
    if (sourceIds.isNotEmpty() && (finishedInBudget || succeededCount > 0)) {
        // Skip only when the whole pass ran out of budget with nothing
        // finished yet — a partial pass still counts.
        ProblemSignals.onSubscriptionFetch(succeededCount > 0)
    }
    if (userInitiated) {
        val snackbar =
            when {
                sourceIds.isEmpty() ->
                    languageAwareText(
                        languageTag,
                        "اشتراک‌ها به‌روز شد",
                        "Subscriptions refreshed",
                    )
                // Every source refreshed.
                succeededCount == sourceIds.size ->
                    languageAwareText(
                        languageTag,
                        "اشتراک‌ها به‌روز شد",
                        "Subscriptions refreshed",
                    )
                // The budget ran out before any source answered: report it
                // as still in progress instead of as if it had failed.
                !finishedInBudget && succeededCount == 0 ->
                    languageAwareText(
                        languageTag,
                        "اشتراک‌ها هنوز در حال به‌روزرسانی‌اند؛ فهرست خودش به‌روز می‌شود.",
                        "Your subscriptions are still updating; the list updates itself when they arrive.",
                    )
                succeededCount > 0 -> {
                    val done = HxFormat.number(succeededCount.toLong(), language)
                    val total = HxFormat.number(sourceIds.size.toLong(), language)
                    if (finishedInBudget) {
                        languageAwareText(
                            languageTag,
                            "$done از $total اشتراک به‌روز شد؛ بقیه در دسترس نبودند.",
                            "$done of $total subscriptions refreshed; the rest couldn't be reached.",
                        )
                    } else {
                        // Budget hit but at least one source finished — say
                        // so instead of a flat "everything failed".
                        languageAwareText(
                            languageTag,
                            "$done از $total اشتراک به‌روز شد؛ بقیه هنوز جواب نداده‌اند.",
                            "$done of $total subscriptions refreshed; the rest haven't answered yet.",
                        )
                    }
                }
                else ->
                    languageAwareText(
                        languageTag,
                        "به‌روزرسانی انجام نشد؛ اینترنت رایانه را بررسی کنید.",
                        "Couldn't refresh your subscriptions. Check your internet connection.",
                    )
            }
        // Launched separately because showSnackbar suspends until dismissed, which would otherwise
        // delay the return.
        viewModelScope.launch { snackbarHostState.showSnackbar(snackbar) }
    }
    return ok
}

/**
 * True when this subscription is allowed to be pulled by an automatic path
 * right now — see [RefusedRetryGate]. Subscriptions not on the dashboard are
 * always allowed; an allowed pull is noted with the gate.
 */
internal fun VeldarioAppViewModel.automaticPullAllowed(subscriptionId: String): Boolean {
    // Unknown ids, or no dashboard at all, bypass the gate entirely.
    val subscription = dashboard?.subscriptions?.firstOrNull { it.id == subscriptionId } ?: return true
    if (!RefusedRetryGate.automaticPullAllowed(subscription)) return false
    // Recorded only when the pull is allowed, so each call that returns true counts as a pull with
    // the gate.
    RefusedRetryGate.noteAutomaticPull(subscription)
    return true
}
