package com.veldario.vpn.ui.locations

import androidx.compose.runtime.Immutable
import com.veldario.vpn.ui.connection.LatencyGrade
import com.veldario.vpn.ui.copy.Copy
import com.veldario.vpn.ui.model.RouteLane

/**
 * Everything a row needs to paint itself.
 *
 * [lane] is the route's lane, [link] defaults to [LocationLink.None], [source]
 * optionally labels where the route was listed, and [method] is the route's
 * access method label.
 */
@Immutable
data class RouteItem(
    val subscriptionId: String,
    val lane: RouteLane,
    val grade: LatencyGrade,
    /** Latency in milliseconds; null = untested. */
    val pingMillis: Long?,
    val pinned: Boolean,
    val link: LocationLink = LocationLink.None,
    /** Optional label of the route's source. */
    val source: Copy? = null,
    /** The route's access method label; null renders nothing. */
    val method: RouteMethod.Label? = null
)
