package com.veldario.vpn.ui.locations

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.selected
import com.veldario.vpn.ui.connection.LatencyGrade
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxColors
import com.veldario.vpn.ui.design.HxDivider
import com.veldario.vpn.ui.design.HxEmptyState
import com.veldario.vpn.ui.design.HxIcons
import com.veldario.vpn.ui.design.HxSize
import com.veldario.vpn.ui.design.HxSpace
import com.veldario.vpn.ui.design.HxStateAction

/** Screen body: skeleton while the first load runs, an empty state when the country is gone, else the content. */
@Composable
private fun ColumnScope.CountryDetailBody(
    item: LocationItem?,
    state: CountryDetailState,
    actions: CountryDetailActions,
) {
    // Skeleton only while nothing has loaded yet. A load that ends with no item gives the empty
    // state, and an item already present stays visible during a reload.
    if (item == null && state.loading) {
        CountrySkeleton()
    } else if (item == null) {
        HxEmptyState(
            title = LocationsCopy.countryGone.text(),
            subtitle = LocationsCopy.countryGoneSub.text(),
            action = HxStateAction(
                LocationsCopy.backToLocations.text(),
                actions.onBack,
                "country_back_to_locations",
                HxIcons.Locations,
            ),
        )
    } else {
        CountryContent(item, state, actions)
    }
}

/** The automatic choice followed by one row per route, each below an inset divider. */
@Composable
private fun ColumnScope.CountryRouteGroup(
    pinnedHere: Boolean,
    item: LocationItem,
    actions: CountryDetailActions,
    colors: HxColors,
) {
    // Automatic counts as chosen only when no route here is pinned and the country is usable. A
    // pinned route takes the selection instead.
    ChoiceRow(
        title = LocationsCopy.automatic.text(),
        selected = !pinnedHere && item.available && item.link != LocationLink.None,
        onSelect = actions.onAutomatic,
        testTag = "country_automatic",
        leading = { LaneWell(HxIcons.WingMark, colors.accentText, colors.accentSoft) },
        subtitle = {
            Text(
                LocationsCopy.automaticSub.text(),
                color = colors.textMuted,
                style = Hx.type.bodySmall,
            )
        },
        enabled = item.available,
        titleMaxLines = 2,
    )
    // Each route gets a divider above it, never below. The automatic row is set off from the first
    // route, and the group has no trailing line.
    item.routes.forEachIndexed { index, route ->
        HxDivider(inset = HxSpace.md + HxSize.leadingTile + HxSpace.md)
        // The callbacks are remembered per actions and route, so a recomposition hands each row
        // the same lambda instances.
        RouteRow(
            index = index,
            route = route,
            // Only worth marking as best when there is a choice and the route is reachable.
            best = route.subscriptionId == item.bestSubscriptionId &&
                item.routes.size > 1 &&
                route.grade != LatencyGrade.Unreachable,
            selected = pinnedHere && route.pinned,
            onSelect = remember(actions, route) { { actions.onSelectRoute(route) } },
            onShare = remember(actions, route) { { actions.onShareRoute(route) } },
        )
    }
}

/** Soft radial glow behind the hero, centred on the drawing area. */
private fun DrawScope.drawHeroHalo(halo: Color) {
    // With no radius given, the circle's radius is half the smaller side of the drawing area. The
    // glow fades from 22% alpha to transparent.
    drawCircle(
        brush = Brush.radialGradient(
            listOf(halo.copy(alpha = 0.22f), Color.Transparent),
            center = Offset(size.width / 2f, size.height / 2f),
        ),
    )
}

private fun SemanticsPropertyReceiver.heroHeading() {
    heading()
}

private fun SemanticsPropertyReceiver.choiceSelected(selected: Boolean) {
    this.selected = selected
}

@Composable
private fun RouteLeading(icon: ImageVector, ink: Color, wash: Color) {
    LaneWell(icon, ink, wash)
}
