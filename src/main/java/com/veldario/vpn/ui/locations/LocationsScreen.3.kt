package com.veldario.vpn.ui.locations

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.veldario.vpn.ui.design.HxSpace

/**
 * One country row, followed by its route chips when routes are shown and the row sits in the
 * "all" or "search" list. Outside those two lists the row tag is prefixed with the section, so
 * the same country in two lists gets distinct tags.
 */
@Composable
private fun CountryRow(
    section: String,
    showRoutes: Boolean,
    item: LocationItem,
    actions: LocationsActions,
    select: (String, LocationItem) -> Unit,
    open: (String, LocationItem) -> Unit,
    sharedFor: (String, LocationItem) -> Boolean,
    beatFor: (String, LocationItem) -> TapBeat,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier goes on the Column, so the row and its chips are placed and sized as
    // one unit.
    Column(modifier) {
        LocationRow(
            item = item,
            onSelect = { select(section, item) },
            onOpen = { open(section, item) },
            onStar = { actions.onToggleFavorite(item.countryCode) },
            rowTag = if (section == "all" || section == "search") LocationsTags.row(item.countryCode) else "${section}_${LocationsTags.row(item.countryCode)}",
            routes = sharedFor(section, item),
            tapBeat = beatFor(section, item),
        )
        // A country with no routes gets no chips even when showRoutes is set, so no empty padded
        // strip is left under its row.
        if (showRoutes && item.routes.isNotEmpty() && (section == "all" || section == "search")) {
            // The start padding indents the chips relative to the row above them.
            RouteChips(item, actions.onSelectRoute, Modifier.padding(start = HxSpace.giant, bottom = HxSpace.xs))
        }
    }
}
