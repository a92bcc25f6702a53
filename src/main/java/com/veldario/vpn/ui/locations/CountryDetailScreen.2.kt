package com.veldario.vpn.ui.locations

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxBannerAction
import com.veldario.vpn.ui.design.HxBanner
import com.veldario.vpn.ui.design.HxButton
import com.veldario.vpn.ui.design.HxButtonStyle
import com.veldario.vpn.ui.design.HxIcons
import com.veldario.vpn.ui.design.HxRowGroup
import com.veldario.vpn.ui.design.HxSectionHeader
import com.veldario.vpn.ui.design.HxSpace
import com.veldario.vpn.ui.design.HxTone

@Composable
private fun CountryContent(
    item: LocationItem,
    state: CountryDetailState,
    actions: CountryDetailActions,
) {
    val c = Hx.colors
    // Only true in manual mode with at least one pinned route; outside manual mode a route flagged
    // as pinned is not treated as pinned here.
    val pinnedHere = state.manualMode && item.routes.any { it.pinned }

    CountryHero(item)

    // The callout is added on top of the normal content, so an unreachable country still shows its
    // routes, lanes and speed test.
    if (!item.available) {
        // Unreachable country: a callout, offering Smart when Smart picks a different location.
        val smart = state.smartChoice?.takeIf { it.key != item.key }
        HxBanner(
            title = LocationsCopy.unreachableTitle.with("name" to item.name).text(),
            sub = LocationsCopy.unreachableSub.text(),
            tone = HxTone.Alert,
            icon = HxIcons.Offline,
            primary = smart?.let {
                // With no Smart choice, or one for this same location, primary is null and the
                // banner offers only the back action.
                HxBannerAction(LocationsCopy.trySmart.text(), { actions.onTrySmart(it) }, "country_try_smart")
            },
            secondary = HxBannerAction(LocationsCopy.pickAnother.text(), actions.onBack, "country_back_to_locations"),
            testTag = "country_unreachable",
        )
    }

    // How to connect: header, explanation, then the route rows.
    Column(Modifier.padding(top = HxSpace.xs)) {
        HxSectionHeader(LocationsCopy.howToConnect.text())
        Text(
            LocationsCopy.howToConnectSub.text(),
            Modifier.padding(start = HxSpace.xs, end = HxSpace.xs, bottom = HxSpace.sm),
            color = c.textMuted,
            style = Hx.type.bodySmall,
        )
        // selectableGroup gives the route rows shared group semantics, so accessibility services
        // treat them as one set of choices.
        HxRowGroup(Modifier.selectableGroup()) {
            pinnedRouteRow(pinnedHere, item, actions, c, this)
        }
        Text(
            ConfigShareCopy.routeHint.text(),
            Modifier.padding(start = HxSpace.xs, top = HxSpace.sm, end = HxSpace.xs),
            color = c.textMuted,
            style = Hx.type.caption,
        )
    }

    // Distinct route lanes through this country.
    LanesCard(item.routes.map { it.lane }.distinct())

    // Speed test for this country.
    HxButton(
        LocationsCopy.speedTest.text(),
        actions.onRunSpeedTest,
        Modifier
            .fillMaxWidth()
            .padding(top = HxSpace.xs),
        style = HxButtonStyle.Tonal,
        iconLeading = HxIcons.Speed,
        testTag = "country_speed_test",
    )
}
