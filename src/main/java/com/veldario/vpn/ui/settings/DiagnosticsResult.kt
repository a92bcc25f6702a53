package com.veldario.vpn.ui.settings

import androidx.compose.runtime.Immutable

/**
 * Result of a diagnostics run: one [CheckResult] per line.
 *
 * All four are computed from the same inputs at the same moment, so they
 * always agree. That agreement is why there is a single [of] rather than
 * four small functions the caller has to keep in step.
 */
@Immutable
data class DiagnosticsResult(
    val phone: CheckResult,
    val operator: CheckResult,
    val subscription: CheckResult,
    val exit: CheckResult,
) {
    /** Every line working. */
    val allWorking: Boolean
        get() = listOf(phone, operator, subscription, exit).all { it == CheckResult.Working }

    companion object {

        /**
         * Turn the gathered facts into a result. Pure.
         *
         * Rules, in the order they must win:
         *
         * 1. No phone connectivity => phone is [CheckResult.Offline], operator
         *    and exit are [CheckResult.NotChecked], and the subscription is only
         *    reported when it is known to have ended.
         * 2. Operator blocking => operator Blocked, even if the route once
         *    worked here.
         * 3. Route worked here or exit verified => operator Working, regardless
         *    of a server problem.
         * 4. Otherwise operator stays NotChecked.
         */
        fun of(f: DiagnosticsFacts): DiagnosticsResult {
            val phone = if (f.phoneOnline) CheckResult.Working else CheckResult.Offline
            // Returning early keeps the operator and exit rules from running without connectivity.
            if (!f.phoneOnline) {
                return DiagnosticsResult(
                    phone = phone,
                    operator = CheckResult.NotChecked,
                    // An ended subscription is still reported while offline.
                    subscription = if (f.subscriptionEnded) CheckResult.Ended
                    else CheckResult.NotChecked,
                    exit = CheckResult.NotChecked,
                )
            }
            val operator = when {
                // Blocking is tested first so it wins over a route that worked here or a verified
                // exit.
                f.operatorBlocking -> CheckResult.Blocked
                // Either fact alone is enough; serverProblem is never consulted here, so a server
                // fault cannot downgrade the operator.
                f.routeWorkedHere || f.exitVerified -> CheckResult.Working
                else -> CheckResult.NotChecked
            }
            val subscription = when {
                // Checked before subscriptionEnded, so an ended flag without a subscription reads
                // NotChecked here.
                !f.hasSubscription -> CheckResult.NotChecked
                f.subscriptionEnded -> CheckResult.Ended
                else -> CheckResult.Working
            }
            val exit = when {
                // A verified exit outranks a reported server problem.
                f.exitVerified -> CheckResult.Working
                // A server problem without a verified exit counts as blocked.
                f.serverProblem -> CheckResult.Blocked
                else -> CheckResult.NotChecked
            }
            return DiagnosticsResult(phone, operator, subscription, exit)
        }
    }
}
