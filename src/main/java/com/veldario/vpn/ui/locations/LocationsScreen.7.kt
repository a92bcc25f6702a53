package com.veldario.vpn.ui.locations

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.veldario.vpn.ui.copy.AppLanguage
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.HxSectionHeader
import com.veldario.vpn.ui.design.MotionPolicy

// Lazy list item builders for the results, best, smart and recent rows of the ready state.
private fun LazyListScope.resultsItem(
    policy: MotionPolicy,
    results: List<LocationItem>,
    state: LocationsUiState,
    actions: LocationsActions,
    select: (String, LocationItem) -> Unit,
    open: (String, LocationItem) -> Unit,
    sharedFor: (String, LocationItem) -> Boolean,
    beatFor: (String, LocationItem) -> TapBeat,
) {
    item {
        // Search results use sizeMotion rather than the entrance clock, so this item takes no
        // index.
        val width = Modifier.contentWidth().sizeMotion(policy).then(itemMotion(policy))
        // Rows pass the tag "search", not the list key, to select, open, sharedFor and beatFor.
        LocationGroup(results, "locations_results", { _, item ->
            CountryRow("search", state.showRoutes, item, actions, select, open, sharedFor, beatFor)
        }, width)
    }
}

private fun LazyListScope.bestItem(
    best: BestRowUi,
    actions: LocationsActions,
    clock: EntranceClock,
    index: Int,
    policy: MotionPolicy,
) {
    item {
        val width = Modifier.contentWidth().entrance(clock, index).then(itemMotion(policy))
        BestCard(best, actions.onChooseBest, width)
    }
}

private fun LazyListScope.smartItem(
    smart: LocationItem,
    clock: EntranceClock,
    index: Int,
    policy: MotionPolicy,
    select: (String, LocationItem) -> Unit,
    sharedFor: (String, LocationItem) -> Boolean,
    beatFor: (String, LocationItem) -> TapBeat,
) {
    item {
        val shared = sharedFor("smart", smart)
        val beat = beatFor("smart", smart)
        val width = Modifier.contentWidth().entrance(clock, index).then(itemMotion(policy))
        // Keyed on select and smart, so the click lambda stays the same across recompositions
        // until either one changes. The "smart" tag must match the one used for sharedFor and
        // beatFor above.
        SmartChoiceCard(smart, remember(select, smart) { { select("smart", smart) } }, width, shared, beat)
    }
}

private fun LazyListScope.recentsItem(
    clock: EntranceClock,
    index: Int,
    policy: MotionPolicy,
    state: LocationsUiState,
    select: (String, LocationItem) -> Unit,
    sharedFor: (String, LocationItem) -> Boolean,
    beatFor: (String, LocationItem) -> TapBeat,
) {
    item {
        val width = Modifier.contentWidth().entrance(clock, index).then(itemMotion(policy))
        Column(width) {
            HxSectionHeader(text(LocationsCopy.recents))
            // Each adapter is remembered on its own callback, so a new select, sharedFor or
            // beatFor rebuilds only that wrapper. All three tag items as "recent".
            RecentTiles(
                state.recents,
                remember(select) { { item: LocationItem -> select("recent", item) } },
                shared = remember(sharedFor) { { item: LocationItem -> sharedFor("recent", item) } },
                tapBeat = remember(beatFor) { { item: LocationItem -> beatFor("recent", item) } },
            )
        }
    }
}

@Composable
private fun RowScope.FavouriteSectionCount(favourites: List<LocationItem>, language: AppLanguage) {
    // An empty list shows a count of zero.
    SectionCount(favourites.size, language)
}
