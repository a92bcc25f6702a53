package com.veldario.vpn.ui.locations

import androidx.compose.animation.SharedTransitionScope.SharedContentState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.veldario.vpn.ui.copy.AppLanguage
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.HxSectionHeader
import com.veldario.vpn.ui.design.MotionPolicy

// Lazy-list item for the favourites section: a header with the count and the
// favourite country rows, each entering one step after the previous one.
@Composable
private fun LazyItemScope.favourite(
    clock: EntranceClock,
    index: Int,
    policy: MotionPolicy,
    favourites: List<LocationItem>,
    language: AppLanguage,
    state: LocationsUiState,
    actions: LocationsActions,
    select: (String, LocationItem) -> Unit,
    open: (String, LocationItem) -> Unit,
    sharedFor: (Int, LocationItem) -> SharedContentState?,
    beatFor: (Int, LocationItem) -> SharedContentState?,
) {
    Column(
        modifier = Modifier.contentWidth().entrance(clock, index).then(itemMotion(policy)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        HxSectionHeader(
            title = text(LocationsCopy.favourites)
        ) {
            // The count is taken from the favourites passed in, so an empty list shows zero.
            SectionCount(favourites.size, language)
        }
        // Rows enter at index + rowIndex, so the first row shares the header's step. With index 2,
        // the rows enter at steps 2, 3 and 4.
        LocationGroup(
            items = favourites,
            keyPrefix = "locations_favourites",
            modifier = Modifier.sizeMotion(policy),
            rowContent = { rowIndex, item ->
                CountryRow(
                    group = "fav",
                    showRoutes = state.showRoutes,
                    item = item,
                    actions = actions,
                    select = select,
                    open = open,
                    sharedFor = sharedFor,
                    beatFor = beatFor,
                    modifier = Modifier.entrance(clock, index + rowIndex)
                )
            }
        )
    }
}

// Lazy-list item for the ordered locations section; its rows enter after the header at base.
@Composable
private fun LazyItemScope.readyContentOrdered(
    clock: EntranceClock,
    base: Int,
    policy: MotionPolicy,
    orderedLocations: List<LocationItem>,
    language: AppLanguage,
    state: LocationsUiState,
    actions: LocationsActions,
    select: (String, LocationItem) -> Unit,
    open: (String, LocationItem) -> Unit,
    sharedFor: (Int, LocationItem) -> SharedContentState?,
    beatFor: (Int, LocationItem) -> SharedContentState?,
) {
    // The whole section enters at base, and its motion follows the same policy as the favourites
    // section.
    Column(
        modifier = Modifier.contentWidth().entrance(clock, base).then(itemMotion(policy)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        HxSectionHeader(
            title = text(LocationsCopy.orderedLocations)
        ) {
            // The count is the full ordered list size, passed with the language it is shown in.
            SectionCount(orderedLocations.size, language)
        }
        // Rows enter at base + 1 + rowIndex, so the first row comes one step after the header.
        // With base 5, the header enters at 5 and the rows at 6, 7 and 8.
        LocationGroup(
            items = orderedLocations,
            keyPrefix = "locations_ordered",
            modifier = Modifier.sizeMotion(policy),
            rowContent = { rowIndex, item ->
                CountryRow(
                    group = "all",
                    showRoutes = state.showRoutes,
                    item = item,
                    actions = actions,
                    select = select,
                    open = open,
                    sharedFor = sharedFor,
                    beatFor = beatFor,
                    modifier = Modifier.entrance(clock, base + 1 + rowIndex)
                )
            }
        )
    }
}
