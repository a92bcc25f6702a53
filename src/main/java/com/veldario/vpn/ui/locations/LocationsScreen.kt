/*
 * Renders the Locations tab as one lazy list whose items depend on the screen phase: a header,
 * then either a single state block or, when Ready, search, banners and location sections.
 * LocationsScreen owns the local state: the query, the saveable "section:key" origin of the last
 * tap, and a map of TapBeat objects. It turns this state into callbacks and into the SharedMatcher
 * and BeatFinder instances. readyContent hands out entrance steps from one running counter, so
 * items and rows stagger in list order. Taps go through selectLocation or openLocationItem, which
 * record the origin before calling the actions. sharedFor then uses that origin to pick the one
 * row that carries the shared element.
 */
package com.veldario.vpn.ui.locations

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.pulltorefresh.PullToRefreshDefaults
import androidx.compose.material3.pulltorefresh.pullToRefresh
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.veldario.vpn.ui.copy.Copy
import com.veldario.vpn.ui.copy.currentLanguage
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxSpace
import com.veldario.vpn.ui.design.HxOfflineState
import com.veldario.vpn.ui.design.HxCard
import com.veldario.vpn.ui.design.HxBanner
import com.veldario.vpn.ui.design.HxSearchField
import com.veldario.vpn.ui.design.hxPageBackground
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.VisibilityThreshold
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.ui.unit.IntOffset
import com.veldario.vpn.ui.copy.AppLanguage
import com.veldario.vpn.ui.copy.HxFormat
import com.veldario.vpn.ui.design.VeldarioMotion
import com.veldario.vpn.ui.design.HxSize
import com.veldario.vpn.ui.design.MotionPolicy
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.MutableState
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import com.veldario.vpn.ui.components.RefreshIconButton
import com.veldario.vpn.ui.copy.AppCopy
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.HxIconButton
import com.veldario.vpn.ui.design.HxIcons
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.HashMap
import androidx.compose.material3.pulltorefresh.PullToRefreshState
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.unit.Dp
import com.veldario.vpn.ui.design.HxErrorState
import com.veldario.vpn.ui.design.HxEmptyState
import com.veldario.vpn.ui.design.HxStateAction
import com.veldario.vpn.ui.design.HxStateBlock
import com.veldario.vpn.ui.design.HxTone
import androidx.compose.foundation.layout.RowScope
import com.veldario.vpn.ui.design.HxSectionHeader
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import com.veldario.vpn.ui.design.HxButton
import com.veldario.vpn.ui.design.HxButtonSize
import com.veldario.vpn.ui.design.HxButtonStyle

/**
 * Global Locations screen — sections Smart → Recent → Favorites → All.
 * Search with a non-blank query in the Ready phase bypasses the sections and
 * shows the ordered results instead.
 * Pull-to-refresh calls the subscription refresh action. Section names are
 * fixed English code tokens.
 */

private const val SECTION_SMART = "smart"
/**
 * These values match the literal section tokens used by the row builders below, such as "fav" for
 * favourite rows and "all" for the ordered and region rows.
 */
private const val SECTION_RECENT = "recent"
private const val SECTION_FAV = "fav"
private const val SECTION_ALL = "all"
private const val SECTION_SEARCH = "search"

/**
 * Keeps all screen-local state here and passes it down as plain values and callbacks. The query
 * and the tap origin are saveable and survive rotation. The beats map and the coroutine scope are
 * only remembered, so they are rebuilt after the screen is recreated.
 */
@Composable
fun LocationsScreen(
    state: LocationsUiState,
    actions: LocationsActions,
    modifier: Modifier = Modifier,
    initialQuery: String = "",
) {
    // Colors are read here for the top fade gradient, the motion policy is passed to every
    // animated item, and the language is a key of the memoised lists below.
    val colors = Hx.colors
    val policy = Hx.motion
    val lang = currentLanguage

    // ─── Search + focus + local origin choice (survive rotation). ───
    val query = rememberSaveable { mutableStateOf(initialQuery) }
    // Holds the section token the current choice was made from. The same location can show in
    // Smart, Recent, Favorites and All, and sharedFor gets both this token and the row's
    // section. It is saveable, so the highlighted section survives rotation.
    val sharedOrigin = rememberSaveable { mutableStateOf<String?>(null) }
    // This is a plain HashMap rather than snapshot state, so adding a beat never triggers
    // recomposition. Entries are created lazily by beatFor under "section:key", and the same
    // TapBeat object is returned on every later lookup.
    val beats = remember { HashMap<String, TapBeat>() }
    // selectLocation launches beat animations in this scope, so they are cancelled when the screen
    // leaves composition.
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    val focus = LocalFocusManager.current
    // Keyed on the list state, so a single collector lives for the screen's lifetime. Each time a
    // scroll starts, focus is cleared, which takes focus away from the search field.
    LaunchedEffect(listState) {
        snapshotFlow { listState.isScrollInProgress }
            .collect { scrolling -> if (scrolling) focus.clearFocus() }
    }

    // ─── Pull to refresh — subscription refresh path. ───
    val refreshState = rememberPullToRefreshState()
    // A single entrance clock, built from the phase, is shared by every item. Each item passes its
    // own step index to entrance().
    val clock = rememberEntranceClock(state.phase)
    val threshold = PullToRefreshDefaults.PositionalThreshold
    // Of the phases handled below, only Loading and Offline are left out. In those two phases the
    // pull gesture is disabled and onRefresh is never called.
    val canRefresh =
        state.phase == LocationsPhase.Ready ||
            state.phase == LocationsPhase.Expired ||
            state.phase == LocationsPhase.Unavailable ||
            state.phase == LocationsPhase.Error ||
            state.phase == LocationsPhase.NoSubscription

    // ─── Derivations — search bypasses sections entirely. ───
    val searching = query.value.isNotBlank() && state.phase == LocationsPhase.Ready
    // The results are recomputed only when the locations, query, language or search flag change.
    // When not searching they stay empty, so the filter and the ordering do no work.
    val results = remember(state.locations, query.value, lang, searching) {
        if (searching) {
            orderLocationItems(LocationSearch.filter(state.locations, query.value), lang)
        } else {
            emptyList()
        }
    }
    // Locations with an owner rank are ordered on their own; the rest are
    // grouped by region.
    val orderedLocations = remember(state.locations, lang) {
        orderLocationItems(
            state.locations.filter { ownerLocationRank(it.countryCode) != Int.MAX_VALUE },
            lang,
        )
    }
    // Only locations whose rank is Int.MAX_VALUE are grouped by region.
    val groups = remember(state.locations, lang) {
        groupByRegion(
            state.locations.filter {
                ownerLocationRank(it.countryCode) == Int.MAX_VALUE
            },
            lang,
        )
    }

    // Both callbacks carry the section token so selectLocation and openLocationItem can record
    // which section the tap came from.
    val select: (String, LocationItem) -> Unit =
        { section, item -> selectLocation(scope, actions, sharedOrigin, beats, policy, section, item) }
    // open records the origin the same way select does, but plays no beat. Only selecting a row
    // animates it.
    val open: (String, LocationItem) -> Unit =
        { section, item -> openLocationItem(actions, sharedOrigin, section, item) }

    // The refresh gesture is attached to the whole page box. isRefreshing comes straight from
    // state.refreshing, so the indicator's busy state follows the view model and not the gesture.
    Box(
        modifier
            .fillMaxSize()
            .testTag("screen_locations")
            .hxPageBackground()
            .pullToRefresh(
                isRefreshing = state.refreshing,
                state = refreshState,
                enabled = canRefresh,
                threshold = threshold,
                onRefresh = actions.onRefreshSubscriptions,
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        // The status bar height is added to the list's top padding and to the height of the fade
        // box, so content starts below the bar but can scroll under it.
        val statusTop = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()

        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .testTag("locations_list")
                .graphicsLayer {
                    // The pull fraction is clamped to 0..1, so pulling past the threshold does not
                    // move the list any further. For example, a fraction of 0.5 with a 100 px
                    // threshold shifts the list down 50 px.
                    val pos = refreshState
                        .distanceFraction
                        .coerceIn(0f, 1f)
                    translationY = pos * threshold.toPx()
                },
            state = listState,
            contentPadding = PaddingValues(
                start = HxSpace.gutter,
                top = statusTop + HxSpace.md,
                end = HxSpace.gutter,
                bottom = HxSpace.xxxl,
            ),
            verticalArrangement = Arrangement.spacedBy(HxSpace.stack),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The header is added in every phase, always at entrance step 0. Phase content
            // therefore starts at step 1.
            item("header") { headerItem(state, actions, clock) }

            // Each phase except Ready adds exactly one full-page item, each under a different key.
            when (state.phase) {
                LocationsPhase.Loading -> item("skeleton") { skeletonItem(clock) }
                LocationsPhase.NoSubscription -> item("empty") { emptyItem(actions, clock) }
                LocationsPhase.Expired -> item("expired") { expiredItem(actions, state, clock) }
                LocationsPhase.Error -> item("error") { errorItem(actions, clock) }

                // When the state carries no blockedReason, the generic unavailable subtitle is
                // shown instead.
                LocationsPhase.Unavailable -> {
                    item("unavailable", "state") {
                        HxStateBlock(
                            title = text(LocationsCopy.unavailableTitle),
                            message = state.blockedReason ?: text(LocationsCopy.unavailableSub),
                            icon = HxIcons.lock,
                            tone = HxTone.Caution,
                            modifier = Modifier.contentWidth().padding(top = HxSpace.huge).entrance(clock, 1),
                            primary = HxStateAction(
                                text(AppCopy.help), actions.onOpenHelp, "locations_help",
                                icon = HxIcons.help,
                            ),
                            secondary = HxStateAction(
                                text(LocationsCopy.addAnother), actions.onAddSubscription, "locations_add_unavailable",
                                icon = HxIcons.add,
                            ),
                            testTag = "state_unavailable",
                        )
                    }
                }

                // This is the full-page offline state. In the Ready phase, offline is shown
                // instead as a banner driven by state.offline.
                LocationsPhase.Offline -> {
                    item("offline-state", "state") {
                        HxOfflineState(
                            title = text(AppCopy.networkOffline),
                            message = text(LocationsCopy.offlineSub),
                            modifier = Modifier.contentWidth().padding(top = HxSpace.huge).entrance(clock, 1),
                            primary = HxStateAction(
                                text(LocationsCopy.openNetworkSettings), actions.onOpenNetworkSettings, "locations_network_settings",
                                icon = HxIcons.settings,
                            ),
                        )
                    }
                }

                // The matcher is built fresh on each composition, so it always captures the
                // current searching flag. Both wrappers share the same origin state and beats map
                // as select.
                LocationsPhase.Ready -> readyContent(
                    state = state,
                    actions = actions,
                    query = query.value,
                    onQueryChange = { query.value = it },
                    results = results,
                    orderedLocations = orderedLocations,
                    groups = groups,
                    clock = clock,
                    policy = policy,
                    language = lang,
                    select = select,
                    open = open,
                    sharedFor = SharedMatcher(searching, sharedOrigin),
                    beatFor = BeatFinder(beats),
                )
            }
        }

        // Top fade — content slides under the status bar.
        Box(
            Modifier
                .fillMaxWidth()
                .height(statusTop + HxSpace.sm)
                .background(
                    Brush.verticalGradient(
                        listOf(
                            colors.bg,
                            colors.bg.copy(alpha = 0f),
                        ),
                    ),
                ),
        )

        // Declared last in the box, so the indicator draws above both the list and the top fade.
        WingRefreshIndicator(
            state = refreshState,
            refreshing = state.refreshing,
            modifier = Modifier
                .align(Alignment.TopCenter)
                .statusBarsPadding()
                .testTag("locations_refresh"),
        )
    }
}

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
 * Returns a fresh Modifier rather than extending one, so callers chain it with then(). With reduce
 * motion on, lazy items appear, move and disappear without animation.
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

    // The search field always takes step 1. Optional items then take the next free steps, so with
    // a best route and an offline banner the toggle gets 2 and the banner gets 3.
    val searchIndex = index++
    item("search", "search") {
        HxSearchField(
            query = query,
            onQueryChange = onQueryChange,
            placeholder = LocationsCopy.searchPlaceholder.text(),
            label = LocationsCopy.searchLabel.text(),
            clearLabel = LocationsCopy.clearSearch.text(),
            testTag = LocationsTags.Search,
            clearTestTag = LocationsTags.SearchClear,
            modifier = Modifier.entrance(clock, searchIndex),
        )
    }

    // The routes toggle exists only when a best route is present.
    if (state.best != null) {
        val stage = index++
        item("show-routes", "toggle") {
            ShowRoutesToggle(
                checked = state.showRoutes,
                onChange = actions.onShowRoutes,
                modifier = Modifier.entrance(clock, stage),
            )
        }
    }

    // This offline banner sits inside Ready content, so the locations stay usable while it shows.
    if (state.offline) {
        val stage = index++
        item("offline", "banner") {
            HxBanner(
                title = text(AppCopy.networkOffline),
                message = text(LocationsCopy.offlineBanner),
                tone = HxTone.Caution,
                modifier = Modifier.entrance(clock, stage),
                icon = HxIcons.offline,
                testTag = LocationsTags.OfflineBanner,
            )
        }
    }

    // Ongoing speed test banner.
    (state.speedTest as? SpeedTestUi.Running)?.let { running ->
        val stage = index++
        item("speed", "banner") {
            // The colors are read inside the item's composition and passed to the strip content
            // along with the cancel action.
            HxCard(Modifier.entrance(clock, stage), testTag = LocationsTags.SpeedStrip) {
                speedTestStripContent(running, actions.onCancelSpeedTest, Hx.colors)
            }
        }
    }

    // The branch tests the raw query, which inside Ready matches the searching flag used to build
    // the results.
    if (query.isNotBlank()) {
        // While a search is active, only the search results are shown.
        if (results.isEmpty()) {
            // The empty-results state offers a clear action that resets the query through the same
            // callback as the field. The normal sections come back on the next composition.
            item("search-empty", "state") {
                HxEmptyState(
                    title = text(LocationsCopy.searchEmptyTitle),
                    message = text(LocationsCopy.searchEmptySub),
                    modifier = itemMotion(policy),
                    icon = HxIcons.search,
                    primary = HxStateAction(
                        text(LocationsCopy.clearSearch),
                        onClick = { onQueryChange("") },
                        testTag = "locations_search_empty_clear",
                        icon = HxIcons.close,
                    ),
                    testTag = LocationsTags.SearchEmpty,
                )
            }
        } else {
            // Exactly one result picks the singular string and any other count picks the plural.
            // For example, 4 results fill "n" with 4.
            item("results-header", "section") {
                val c = if (results.size == 1) LocationsCopy.resultsOne else LocationsCopy.resultsMany
                HxSectionHeader(text(c.with("n" to results.size)), modifier = itemMotion(policy))
            }
            // All results render inside one lazy item, and search rows take no entrance step.
            resultsItem(policy, results, state, actions, select, open, sharedFor, beatFor)
        }
        // Returning here skips every section and the footer, so they are not added while a query
        // is active.
        return
    }

    // Best Route and Smart Connect are alternatives; then recents,
    // favourites and the location directory follow.
    state.best?.let { best ->
        val stage = index++
        bestItem(best, actions, clock, stage, policy)
    }

    // Smart Connect shows only when there is no best route.
    state.smartChoice?.takeIf { state.best == null }?.let { choice ->
        val stage = index++
        smartItem(choice, clock, stage, policy, select, sharedFor, beatFor)
    }

    // The recents section is added only when the state has recent locations.
    if (state.recents.isNotEmpty()) {
        // Recents take one step for the whole tile row, not one per tile.
        val stage = index++
        recentsItem(clock, stage, policy, state, select, sharedFor, beatFor)
    }

    // The favourites list is computed for the current language.
    state.favouritesIn(language).takeIf { it.isNotEmpty() }?.let { favourites ->
        val stage = index
        // One step goes to the header and one to each row. For example, with index 5 and 3
        // favourites, the header enters at 5, the rows at 6, 7 and 8, and the next section starts
        // at 9.
        index += 1 + favourites.size
        item("favourites", "group") {
            favourite(clock, stage, policy, favourites, language, state, actions, select, open, sharedFor, beatFor)
        }
    }

    // The ordered section follows the same reservation as favourites, so its rows never share a
    // step with the next region.
    if (orderedLocations.isNotEmpty()) {
        // The group takes one index for itself and one per row.
        val base = index
        index += 1 + orderedLocations.size
        item("ordered-locations", "group") {
            readyContentOrdered(clock, base, policy, orderedLocations, language, state, actions, select, open, sharedFor, beatFor)
        }
    }

    // Every region reserves its own header step plus one step per row, in group order.
    for (group in groups) {
        val base = index
        index += 1 + group.items.size
        // Lazy list keys must be unique, so each region name must appear only once among the
        // groups.
        item("region-${group.region.name}", "group") {
            regionColumn(clock, base, policy, group, language, state, actions, select, open, sharedFor, beatFor)
        }
    }

    // After all reservations, index is one past the last used step, so the footer enters last.
    item("footer", "footer") {
        addFooter(clock, index, actions)
    }
}

// ════════════════════════════════════════════════════════ SEARCH & BANNERS

/**
 * A count label in the caption style.
 */
@Composable
private fun SectionCount(count: Int, language: AppLanguage) {
    // The count is formatted for the given language rather than with toString().
    Text(
        text = HxFormat.number(count.toLong(), language),
        style = Hx.type.caption,
        color = Hx.colors.textFaint,
    )
}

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
    // The section token is passed on unchanged to select, open, sharedFor and beatFor. The same
    // country therefore keeps separate tap state in each section.
    Column(modifier) {
        // The test tag gets a section prefix outside the two main lists. For example, in section
        // "fav" the tag becomes "fav_" followed by the plain row tag.
        LocationRow(
            item = item,
            onSelect = { select(section, item) },
            onOpen = { open(section, item) },
            onToggleFavorite = { actions.onToggleFavorite(item.countryCode) },
            testTag = if (section == "all" || section == "search") LocationsTags.row(item.countryCode) else "${section}_${LocationsTags.row(item.countryCode)}",
            sharedFlag = sharedFor(section, item),
            beat = beatFor(section, item),
        )
        // Route chips appear only when routes are shown, the item has routes, and the row is in
        // the "all" or "search" list.
        if (showRoutes && item.routes.isNotEmpty() && (section == "all" || section == "search")) {
            RouteChips(item, actions.onSelectRoute, Modifier.padding(start = HxSpace.giant, bottom = HxSpace.xs))
        }
    }
}

/**
 * This is the title row. The summary, speed test and refresh buttons depend on the phase, while
 * the add button is always shown.
 */
@Composable
private fun LocationsHeader(
    state: LocationsUiState,
    actions: LocationsActions,
    modifier: Modifier = Modifier
) {
    val lang = currentLanguage
    val colors = Hx.colors

    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text(AppCopy.tabLocations),
                color = colors.textStrong,
                style = Hx.type.headline,
                modifier = Modifier.semantics {
                    heading()
                }
            )
            // The location and route summary appears only when Ready and at least one location
            // exists.
            if (state.phase == LocationsPhase.Ready && state.locations.isNotEmpty()) {
                Text(
                    locationsSummary(state.locations.size, state.routeCount, lang),
                    color = colors.textMuted,
                    style = Hx.type.bodySmall
                )
            }
        }
        // Speed test and manual refresh are offered only in the Ready phase.
        if (state.phase == LocationsPhase.Ready) {
            HxIconButton(
                HxIcons.speed,
                text(LocationsCopy.speedTest),
                onClick = actions.onRunSpeedTest,
                tint = colors.accentText,
                testTag = "locations_speed_test"
            )
            Spacer(Modifier.width(HxSpace.sm))
            // The button's busy label follows state.refreshing, and it stays enabled while a
            // refresh runs.
            RefreshIconButton(
                refreshing = state.refreshing,
                label = text(LocationsCopy.updateSubscriptions),
                busyLabel = text(LocationsCopy.updatingSubscriptions),
                onClick = actions.onRefreshSubscriptions,
                testTag = "locations_update_subscriptions",
                enabled = true,
                tint = colors.text
            )
            Spacer(Modifier.width(HxSpace.sm))
        }
        // Adding a subscription is offered in every phase.
        HxIconButton(
            HxIcons.add,
            text(AppCopy.addSubscription),
            onClick = actions.onAddSubscription,
            tint = colors.text,
            testTag = "locations_add"
        )
    }
}

// One beat per "section:key", created on first use.
private fun beatFor(beats: HashMap<String, TapBeat>, section: String, item: LocationItem): TapBeat =
    beats.getOrPut("$section:${item.key}") { TapBeat() }

// The item that was tapped owns the shared element; otherwise the current list ("search" or "all") does.
private fun sharedFor(
    searching: Boolean,
    sharedOrigin: MutableState<String?>,
    section: String,
    item: LocationItem
): Boolean {
    // Rows without a detail view never carry the shared element.
    if (!item.hasDetail) return false
    val origin = sharedOrigin.value
    // The key part is everything after the first colon. A null origin gives a null code, which
    // matches no item key.
    val originCode = origin?.substringAfter(':')
    // When this item is the one last tapped, only the row in the section it was tapped from
    // matches. For example, with origin "recent:K", the "recent" row for K returns true and its
    // "all" row returns false.
    return if (originCode == item.key) {
        origin == "$section:${item.key}"
    } else {
        // For any other item, the shared element goes to the row in the main list: "search" while
        // searching, otherwise "all".
        section == if (searching) "search" else "all"
    }
}

/**
 * The tap origin is recorded, the row's beat is started, and the selection is reported, in that
 * order.
 */
private fun selectLocation(
    scope: CoroutineScope,
    actions: LocationsActions,
    sharedOrigin: MutableState<String?>,
    beats: HashMap<String, TapBeat>,
    policy: MotionPolicy,
    section: String,
    item: LocationItem
) {
    // The origin is set before the action runs, so the next composition's sharedFor already points
    // at the tapped row.
    sharedOrigin.value = "$section:${item.key}"
    // The same "section:key" lookup that BeatFinder uses during composition, so this plays the
    // very TapBeat the row is showing.
    val beat = beatFor(beats, section, item)
    // The beat runs in its own coroutine and is not awaited, so onSelectLocation is called
    // straight away.
    scope.launch { beat.play(policy) }
    actions.onSelectLocation(item)
}

// Pushes the content down while the pull-to-refresh gesture is in progress,
// capped at 1.5x of the threshold distance.
private fun graphicsTranslation(
    refreshState: PullToRefreshState,
    threshold: Dp,
    graphicsLayer: GraphicsLayerScope,
) {
    // The fraction is clamped to 0..1.5 and then scaled by the threshold and 0.35. With a 100 px
    // threshold, a fraction of 1.0 gives 35 px, and a fraction of 1.5 or more gives 52.5 px.
    graphicsLayer.translationY =
        refreshState.distanceFraction.coerceIn(0f, 1.5f) *
            graphicsLayer.run {
                threshold.toPx()
            } *
            0.35f
}

/**
 * The header always takes entrance step 0, whatever the phase.
 */
@Composable
private fun LazyItemScope.headerItem(
    state: LocationsUiState,
    actions: LocationsActions,
    clock: EntranceClock,
) {
    LocationsHeader(
        state = state,
        actions = actions,
        modifier = Modifier.contentWidth().entrance(clock, 0),
    )
}

// Remembers which row was tapped (as "section:key") before opening the country.
private fun openLocationItem(
    actions: LocationsActions,
    sharedOrigin: MutableState<String?>,
    section: String,
    item: LocationItem,
) {
    // Unlike selectLocation, this records the origin without starting a beat.
    sharedOrigin.value = "$section:${item.key}"
    actions.onOpenCountry(item.countryCode)
}

@Composable
private fun LazyItemScope.skeletonItem(
    clock: EntranceClock,
) {
    // The loading item shows a disabled search field at step 1 and the skeleton at step 2. The
    // field uses the same test tags as the real one.
    Column(
        modifier = Modifier.contentWidth().testTag("locations_skeleton"),
        verticalArrangement = Arrangement.spacedBy(HxSpace.stack),
    ) {
        HxSearchField(
            query = "",
            onQueryChange = {},
            placeholder = LocationsCopy.searchPlaceholder.text(),
            label = LocationsCopy.searchLabel.text(),
            clearLabel = LocationsCopy.clearSearch.text(),
            testTag = LocationsTags.Search,
            clearTestTag = LocationsTags.SearchClear,
            enabled = false,
            modifier = Modifier.entrance(clock, 1),
        )
        LocationsSkeleton(modifier = Modifier.entrance(clock, 2))
    }
}

@Composable
private fun LazyItemScope.emptyItem(
    actions: LocationsActions,
    clock: EntranceClock,
) {
    // Shown when there is no subscription. Its only action is adding one.
    HxEmptyState(
        title = text(LocationsCopy.emptyTitle),
        message = text(LocationsCopy.emptySub),
        primary =
            HxStateAction(
                label = text(AppCopy.addSubscription),
                onClick = actions.onAddSubscription,
                testTag = "locations_add_empty",
                icon = HxIcons.add,
            ),
        modifier =
            Modifier
                .contentWidth()
                .padding(top = HxSpace.huge)
                .entrance(clock, 1),
    )
}

@Composable
private fun LazyItemScope.expiredItem(
    actions: LocationsActions,
    state: LocationsUiState,
    clock: EntranceClock,
) {
    // The secondary action depends on this id. With an id it offers switching to that account, and
    // without one it offers adding another subscription.
    val switchAccountId = state.switchAccountId
    // The primary action is always renew, in the alert tone.
    HxStateBlock(
        tone = HxTone.Alert,
        icon = HxIcons.lock,
        title = text(LocationsCopy.expiredTitle),
        message = text(LocationsCopy.expiredSub),
        primary =
            HxStateAction(
                label = text(AppCopy.renew),
                onClick = actions.onRenew,
                testTag = "locations_renew",
                icon = HxIcons.renew,
            ),
        secondary =
            switchAccountId?.let { accountId ->
                HxStateAction(
                    label = text(LocationsCopy.switchAccount),
                    onClick = { actions.onSwitchAccount(accountId) },
                    testTag = "locations_switch_account",
                    icon = HxIcons.account,
                )
            } ?: HxStateAction(
                label = text(LocationsCopy.addAnother),
                onClick = actions.onAddSubscription,
                testTag = "locations_add_expired",
                icon = HxIcons.add,
            ),
        modifier =
            Modifier
                .contentWidth()
                .padding(top = HxSpace.huge)
                .entrance(clock, 1),
        testTag = "state_expired",
    )
}

@Composable
private fun LazyItemScope.errorItem(
    actions: LocationsActions,
    clock: EntranceClock,
) {
    // Retry and help are both always offered on the error state.
    HxErrorState(
        title = text(LocationsCopy.errorTitle),
        message = text(LocationsCopy.errorSub),
        primary =
            HxStateAction(
                label = text(AppCopy.retry),
                onClick = actions.onRetry,
                testTag = "locations_retry",
                icon = HxIcons.refresh,
            ),
        secondary =
            HxStateAction(
                label = text(AppCopy.help),
                onClick = actions.onOpenHelp,
                testTag = "locations_help",
                icon = HxIcons.help,
            ),
        modifier =
            Modifier
                .contentWidth()
                .padding(top = HxSpace.huge)
                .entrance(clock, 1),
    )
}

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
    // The item is added without a key, so it is identified by its position in the list.
    item {
        // No entrance step is applied, so search results appear without a stagger. Size and
        // placement still animate unless reduce motion is on.
        val itemModifier = Modifier.contentWidth().sizeMotion(policy).then(itemMotion(policy))
        // The row index is ignored and every row is tagged with section "search".
        LocationGroup(results, "locations_results", { _, item ->
            CountryRow("search", state.showRoutes, item, actions, select, open, sharedFor, beatFor)
        }, itemModifier)
    }
}

/**
 * The best route card takes one entrance step. Choosing it calls onChooseBest rather than the
 * location select path.
 */
private fun LazyListScope.bestItem(
    best: BestRowUi,
    actions: LocationsActions,
    clock: EntranceClock,
    index: Int,
    policy: MotionPolicy,
) {
    item {
        // Width cap, entrance step and item placement motion are applied to the card, in that
        // order.
        val itemModifier = Modifier.contentWidth().entrance(clock, index).then(itemMotion(policy))
        BestCard(best, actions.onChooseBest, itemModifier)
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
    // Uses section "smart", so the smart card has its own origin match and its own beat apart from
    // the same location elsewhere.
    item {
        val shared = sharedFor("smart", smart)
        val beat = beatFor("smart", smart)
        val itemModifier = Modifier.contentWidth().entrance(clock, index).then(itemMotion(policy))
        // The click lambda is remembered per select and smart pair. It stays the same object until
        // one of those two changes.
        SmartChoiceCard(smart, remember(select, smart) { { select("smart", smart) } }, itemModifier, shared, beat)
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
    // All recent tiles share one entrance step under a single header.
    item {
        val itemModifier = Modifier.contentWidth().entrance(clock, index).then(itemMotion(policy))
        Column(itemModifier) {
            HxSectionHeader(text(LocationsCopy.recents))
            // The section-aware callbacks are narrowed to single-item ones, each bound to section
            // "recent".
            RecentTiles(
                state.recents,
                remember(select) { { item: LocationItem -> select("recent", item) } },
                sharedFor = remember(sharedFor) { { item: LocationItem -> sharedFor("recent", item) } },
                beatFor = remember(beatFor) { { item: LocationItem -> beatFor("recent", item) } },
            )
        }
    }
}

/**
 * Gives the same output as SectionCount. The RowScope receiver means it can only be called from a
 * row's content.
 */
@Composable
private fun RowScope.FavouriteSectionCount(favourites: List<LocationItem>, language: AppLanguage) {
    SectionCount(favourites.size, language)
}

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
    sharedFor: (String, LocationItem) -> Boolean,
    beatFor: (String, LocationItem) -> TapBeat,
) {
    // The whole section, header and rows, is a single lazy item at the reserved index.
    Column(
        modifier = Modifier.contentWidth().entrance(clock, index).then(itemMotion(policy)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The trailing slot shows the number of favourites.
        HxSectionHeader(
            text = text(LocationsCopy.favourites)
        ) {
            SectionCount(favourites.size, language)
        }
        // Rows enter at index + 1 + rowIndex, so the first row comes one step after the header.
        // With index 2, the rows enter at steps 3, 4 and 5.
        LocationGroup(
            items = favourites,
            testTag = "locations_favourites",
            modifier = Modifier.sizeMotion(policy),
            rowContent = { rowIndex, item ->
                CountryRow(
                    section = "fav",
                    showRoutes = state.showRoutes,
                    item = item,
                    actions = actions,
                    select = select,
                    open = open,
                    sharedFor = sharedFor,
                    beatFor = beatFor,
                    modifier = Modifier.entrance(clock, index + 1 + rowIndex)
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
    sharedFor: (String, LocationItem) -> Boolean,
    beatFor: (String, LocationItem) -> TapBeat,
) {
    // Rows use section "all", like the region rows. The two lists never share a country, so tags
    // and beats stay distinct.
    Column(
        modifier = Modifier.contentWidth().entrance(clock, base).then(itemMotion(policy)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The header shows the ordered section's title and its row count.
        HxSectionHeader(
            text = text(LocationsCopy.orderedLocations)
        ) {
            SectionCount(orderedLocations.size, language)
        }
        LocationGroup(
            items = orderedLocations,
            testTag = "locations_ordered",
            modifier = Modifier.sizeMotion(policy),
            rowContent = { rowIndex, item ->
                CountryRow(
                    section = "all",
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

// List-body and footer pieces of the locations screen: region sections with
// their country rows, the add-subscription footer and a heading semantics helper.
@Composable
private fun LazyItemScope.regionColumn(
    clock: EntranceClock,
    base: Int,
    policy: MotionPolicy,
    group: RegionGroup,
    language: AppLanguage,
    state: LocationsUiState,
    actions: LocationsActions,
    select: (String, LocationItem) -> Unit,
    open: (String, LocationItem) -> Unit,
    sharedFor: (String, LocationItem) -> Boolean,
    beatFor: (String, LocationItem) -> TapBeat,
) {
    // A region is one lazy item whose header takes the base step.
    Column(
        modifier = Modifier
            .contentWidth()
            .entrance(clock, base)
            .then(itemMotion(policy)),
    ) {
        // The region label is translated, and the count shows how many countries the region holds.
        HxSectionHeader(
            text = group.region.label.text(),
            trailing = { SectionCount(group.items.size, language) },
        )
        // The group test tag is derived from the region, so each region list can be found on its
        // own.
        LocationGroup(
            items = group.items,
            testTag = LocationsTags.region(group.region),
            modifier = Modifier.sizeMotion(policy),
            rowContent = { index, item ->
                CountryRow(
                    section = "all",
                    showRoutes = state.showRoutes,
                    item = item,
                    actions = actions,
                    select = select,
                    open = open,
                    sharedFor = sharedFor,
                    beatFor = beatFor,
                    // Rows enter after the section header, one step apart.
                    modifier = Modifier.entrance(clock, base + 1 + index),
                )
            },
        )
    }
}

@Composable
private fun addFooter(clock: EntranceClock, index: Int, actions: LocationsActions) {
    // The footer is centered under the list and enters at the last step, after all sections.
    Column(
        modifier = Modifier
            .contentWidth()
            .padding(top = HxSpace.sm)
            .entrance(clock, index),
        verticalArrangement = Arrangement.spacedBy(HxSpace.xs),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A caption line sits above the add-subscription button.
        Text(text = LocationsCopy.footer.text(), style = Hx.type.caption, color = Hx.colors.textFaint)
        // This footer button calls the same add-subscription action as the header's add button.
        HxButton(
            text = AppCopy.addSubscription.text(),
            onClick = actions.onAddSubscription,
            style = HxButtonStyle.Ghost,
            size = HxButtonSize.Small,
            leadingIcon = HxIcons.add,
            testTag = "locations_add_footer",
        )
    }
}

/**
 * Marks a node as a heading for accessibility services, as the title in LocationsHeader does
 * inline.
 */
private fun SemanticsPropertyReceiver.headingSemantics() { heading() }

/**
 * A function object used as sharedFor. It fixes the searching flag when built and reads the origin
 * state on each call.
 */
private class SharedMatcher(
    private val searching: Boolean,
    private val sharedOrigin: MutableState<String?>,
) : (String, LocationItem) -> Boolean {
    /**
     * Delegates to the top-level sharedFor with the captured flag and origin.
     */
    override fun invoke(section: String, item: LocationItem): Boolean = sharedFor(searching, sharedOrigin, section, item)
}

/**
 * A function object used as beatFor, bound to the screen's beats map.
 */
private class BeatFinder(
    private val beats: HashMap<String, TapBeat>,
) : (String, LocationItem) -> TapBeat {
    /**
     * It shares the map with selectLocation, so a row and its tap handler always get the same
     * TapBeat.
     */
    override fun invoke(section: String, item: LocationItem): TapBeat = beatFor(beats, section, item)
}
