/*
 * Describes the exclusive states of a connect strip: a service plan, an in-progress attempt with
 * optional cancel, live stats, a labelled action, or nothing. Marked immutable for Compose.
 */
package com.veldario.vpn.ui.connect

import androidx.compose.runtime.Immutable
import com.veldario.vpn.ui.copy.Copy
import com.veldario.vpn.ui.model.LiveStats
import com.veldario.vpn.ui.model.ServiceSummary

@Immutable
sealed interface StripModel {
    data class Plan(
        val service: ServiceSummary,
    ) : StripModel

    data class Trying(
        val line: Copy,
        val cancellable: Boolean,
    ) : StripModel

    data class Live(
        val live: LiveStats,
        val startedAtMillis: Long?,
    ) : StripModel

    data class Action(
        val label: Copy,
        val action: MainAction,
    ) : StripModel

    data object Empty : StripModel
}
