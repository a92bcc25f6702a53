package com.veldario.vpn.ui.locations

import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.VisibilityThreshold
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.IntOffset
import com.veldario.vpn.ui.copy.AppLanguage
import com.veldario.vpn.ui.copy.HxFormat
import com.veldario.vpn.ui.design.VeldarioMotion
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxSize
import com.veldario.vpn.ui.design.MotionPolicy

/**
 * The content column: capped at the content max width, filling the width
 * below it.
 */
private fun Modifier.contentWidth(): Modifier =
    this.widthIn(max = HxSize.contentMaxWidth).fillMaxWidth()

/**
 * Animates size changes of the content, unless reduce motion is on.
 */
private fun Modifier.sizeMotion(policy: MotionPolicy): Modifier =
    if (policy.reduceMotion) this else this.animateContentSize(animationSpec = VeldarioMotion.spatial())

/**
 * This returns a fresh Modifier rather than extending one, so callers must chain it first. When
 * reduce motion is on, items appear, move and leave without fading or sliding.
 */
private fun LazyItemScope.itemMotion(policy: MotionPolicy): Modifier =
    if (policy.reduceMotion) Modifier
    else Modifier.animateItem(
        fadeInSpec = VeldarioMotion.mediumIn(),
        placementSpec = VeldarioMotion.spatial(IntOffset.VisibilityThreshold),
        fadeOutSpec = VeldarioMotion.mediumOut()
    )

// ════════════════════════════════════════════════════════════════ READY CONTENT

private fun LazyListScope.readyContent(
    state: LocationsUiState,
    actions: LocationsActions,
    query: String,
    onQueryChange: (String) -> Unit,
    results: List<LocationItem>,
    orderedLocations: List<LocationItem>,
    groups: List<RegionGroup>,
    clock: EntranceClock,
    policy: MotionPolicy,
    language: AppLanguage,
    select: (String, LocationItem) -> Unit,
    open: (String, LocationItem) -> Unit,
    sharedFor: (String, LocationItem) -> Boolean,
    beatFor: (String, LocationItem) -> TapBeat,
) {
    // Running entrance index: starts at 1 and is taken when each item is
    // added, so the stagger order follows the list order.
    var index = 1

    // Each stage is copied into a val before item() is called. Item content runs later, after this
    // function has finished, so reading index inside it would give the final count for every item.
    val searchIndex = index++
    item("search", "search") {
        LocationSearchField(
            query = query,
            onQueryChange = onQueryChange,
            modifier = Modifier.entrance(clock, searchIndex),
        )
    }

    // The routes toggle only appears when there is a best route to toggle.
    if (state.best != null) {
        val stage = index++
        item("show-routes", "toggle") {
            ShowRoutesToggle(
                checked = state.showingRoutes,
                onChange = actions.onToggle,
                modifier = Modifier.entrance(clock, stage),
            )
        }
    }

    if (state.offline) {
        val stage = index++
        item("offline", "banner") {
            NetworkBanner(
                kind = BannerKind.Offline,
                policy = policy,
                modifier = Modifier.entrance(clock, stage),
            )
        }
    }

    // Ongoing speed test banner.
    (state.speedTest as? SpeedTestUi.Running)?.let { running ->
        val stage = index++
        item("speed", "banner") {
            SpeedTestBanner(
                running = running,
                actions = actions,
                policy = policy,
                modifier = Modifier.entrance(clock, stage),
            )
        }
    }

    if (query.isNotBlank()) {
        // While a search is active, only the search results are shown.
        if (results.isEmpty()) {
            // Search result items get no entrance stagger, only item motion on the results group.
            item("search-empty", "state") {
                SearchEmptyState(
                    onClear = { onQueryChange("") },
                    policy = policy,
                )
            }
        } else {
            // The header and results share the early-return branch, so the count always matches
            // the rows shown below it.
            item("results-header", "section") {
                SearchResultsHeader(count = results.size, policy = policy)
            }
            item("results", "group") {
                LocationsGroup(
                    items = results,
                    state = state,
                    actions = actions,
                    searching = true,
                    onSelect = select,
                    onOpenDetails = open,
                    isShared = sharedFor,
                    beatFor = beatFor,
                    modifier = itemMotion(policy).sizeMotion(policy),
                )
            }
        }
        // Returning here skips the best route, recents, favourites, directory and footer while a
        // query is active. None of them take an entrance index.
        return
    }

    // Best Route and Smart Connect are alternatives; then recents,
    // favourites and the location directory follow.
    state.best?.let { best ->
        val stage = index++
        item("best", "smart") {
            BestRouteCard(
                best = best,
                actions = actions,
                policy = policy,
                modifier = itemMotion(policy).entrance(clock, stage),
            )
        }
    }

    // Smart Connect shows only when there is no best route.
    state.smartChoice?.takeIf { state.best == null }?.let { choice ->
        val stage = index++
        item("smart", "smart") {
            SmartChoiceCard(
                choice = choice,
                isShared = sharedFor("smart", choice),
                onSelect = { action -> select("smart", choice) },
                tapBeat = beatFor("smart", choice),
                policy = policy,
                modifier = itemMotion(policy).entrance(clock, stage),
            )
        }
    }

    if (state.recents.isNotEmpty()) {
        val stage = index++
        item("recents", "recents") {
            RecentsSection(
                state = state,
                onSelect = select,
                isShared = sharedFor,
                beatFor = beatFor,
                policy = policy,
                modifier = itemMotion(policy).sizeMotion(policy).entrance(clock, stage),
            )
        }
    }

    // Favourites are resolved for the current language, and the section is left out when that list
    // is empty.
    state.favouritesIn(language).takeIf { it.isNotEmpty() }?.let { favourites ->
        val stage = index++
        item("favourites", "group") {
            FavouritesSection(
                favourites = favourites,
                state = state,
                actions = actions,
                language = language,
                onSelect = select,
                onOpenDetails = open,
                isShared = sharedFor,
                beatFor = beatFor,
                policy = policy,
                modifier = itemMotion(policy).sizeMotion(policy).entrance(clock, stage),
            )
        }
    }

    // The group takes base for itself and its rows take the following indices. With base 5 and 3
    // rows, the group is 5, the rows are 6 to 8, and the next item starts at 9.
    if (orderedLocations.isNotEmpty()) {
        // The group takes one index for itself and one per row.
        val base = index
        index += 1 + orderedLocations.size
        item("ordered-locations", "group") {
            LocationsGroup(
                items = orderedLocations,
                state = state,
                actions = actions,
                language = language,
                onSelect = select,
                onOpenDetails = open,
                isShared = sharedFor,
                beatFor = beatFor,
                modifier = itemMotion(policy).sizeMotion(policy).entrance(clock, base),
            )
        }
    }

    // Each region group reserves indices the same way, so the stagger runs on through the regions
    // in list order.
    for (group in groups) {
        val base = index
        index += 1 + group.items.size
        // Lazy list keys must be unique, so two groups with the same region name would clash here.
        item("region-${group.region.name}", "group") {
            RegionGroupSection(
                group = group,
                state = state,
                actions = actions,
                language = language,
                onSelect = select,
                onOpenDetails = open,
                isShared = sharedFor,
                beatFor = beatFor,
                policy = policy,
                modifier = itemMotion(policy).sizeMotion(policy).entrance(clock, base),
            )
        }
    }

    // The footer reads index without advancing it, so it always comes after every item added
    // above.
    item("footer", "footer") {
        FooterActions(
            actions = actions,
            modifier = Modifier.entrance(clock, index),
        )
    }
}

// ════════════════════════════════════════════════════════ SEARCH & BANNERS

/**
 * A count label in the caption style.
 */
@Composable
private fun SectionCount(count: Int, language: AppLanguage) {
    Text(
        text = HxFormat.number(count, language),
        style = Hx.type.caption,
        color = Hx.colors.textFaint,
    )
}
