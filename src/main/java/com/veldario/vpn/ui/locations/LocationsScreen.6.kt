/*
 * Renders the locations screen as one lazy column whose content depends on the load phase in
 * LocationsUiState. The composable derives an ordered list, filters it by the search query and
 * groups the results by country, remembering each step against its inputs so that typing reruns
 * only the filter and grouping. Every phase except Ready shows a single placeholder item below the
 * title. Ready hands off to readyContent, which adds the search field, the routes toggle, optional
 * offline and speed-test strips, and then the rows or an empty-search state. Row callbacks go
 * through handlers built once per LocationsActions instance.
 */
package com.veldario.vpn.ui.locations

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.veldario.vpn.ui.copy.AppCopy
import com.veldario.vpn.ui.copy.AppLanguage
import com.veldario.vpn.ui.copy.LocalAppLanguage
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.HxBanner
import com.veldario.vpn.ui.design.HxEmptyState
import com.veldario.vpn.ui.design.HxErrorState
import com.veldario.vpn.ui.design.HxIcons
import com.veldario.vpn.ui.design.HxOfflineState
import com.veldario.vpn.ui.design.HxSectionHeader
import com.veldario.vpn.ui.design.HxSpace
import com.veldario.vpn.ui.design.HxStateAction
import com.veldario.vpn.ui.design.HxStateBlock
import com.veldario.vpn.ui.design.HxTone
import com.veldario.vpn.ui.design.HxTypeX
import com.veldario.vpn.ui.design.LocalMotionPolicy
import com.veldario.vpn.ui.design.MotionPolicy

/**
 * The query is the only piece of UI state that the rows read back. It starts from initialQuery,
 * and a null initialQuery gives an empty query. remember keeps it across recompositions.
 */
@Composable
fun LocationsScreen(
    state: LocationsUiState,
    actions: LocationsActions,
    modifier: Modifier = Modifier,
    initialQuery: String? = null,
) {
    // Search query.
    var query by remember { mutableStateOf(initialQuery.orEmpty()) }

    // One timestamp per state change, shared by the ordering below.
    val nowEpochMs = remember(state.cachedLocations, state.bucketedLocations) {
        // This is keyed only on the two location lists, so recompositions caused by typing or by a
        // language change reuse the same timestamp. A new time is read only when either list
        // changes.
        System.currentTimeMillis()
    }

    // Reading the language here makes a language switch re-run the ordering below, because lang is
    // one of its remember keys.
    val lang = LocalAppLanguage.current
    // nowEpochMs shares its keys with the lists, so in practice the ordering is recomputed when
    // the lists change or when lang changes.
    val orderedLocations = remember(state.cachedLocations, state.bucketedLocations, lang, nowEpochMs) {
        orderForList(state.cachedLocations, state.bucketedLocations, lang, nowEpochMs)
    }
    // The filter is keyed on the ordered list and the query, so each keystroke refilters without
    // reordering.
    val results = remember(orderedLocations, query) {
        filterLocations(orderedLocations, query)
    }
    // Groups are built from the filtered results, not the full ordered list, so they narrow as the
    // query narrows.
    val groups = remember(results) { groupByCountry(results) }
    // A query made only of whitespace is not blank-free, so it counts as not searching and the
    // normal list is shown.
    val searching = query.isNotBlank()

    // Origin of the current search, shared by all rows.
    var sharedOrigin by remember { mutableStateOf<Int?>(null) }
    // Measured beats per location id.
    val beats = remember { HashMap<Int, Int>() }

    // Both handlers are keyed on actions. Passing a new LocationsActions instance rebuilds them,
    // and otherwise rows receive the same lambda instances on every recomposition.
    val select = remember(actions) { orderedSelectHandler(actions) }
    val open = remember(actions) { onOpenLocationHandler(actions) }

    // A single clock is shared by every entrance modifier on this screen, and remember creates it
    // only once for as long as the screen stays composed.
    val clock = remember { EntranceClock() }
    val policy = LocalMotionPolicy.current

    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(bottom = HxSpace.huge),
        verticalArrangement = Arrangement.spacedBy(0.dp),
    ) {
        // Keys must be unique within this LazyColumn. Every placeholder item uses the content type
        // "state", so those items can reuse each other's layouts.
        item("header", "header") {
            Column(modifier = Modifier.contentWidth()) {
                // Screen title in an extra-bold large title style.
                Text(
                    text = text(LocationsCopy.title),
                    style = MaterialTheme.typography.titleLarge.copy(
                        fontWeight = FontWeight.ExtraBold,
                        letterSpacing = HxTypeX.displayLetterSpacing,
                    ),
                    color = MaterialTheme.colorScheme.onSurface,
                    modifier = Modifier.padding(
                        start = HxSpace.xs,
                        end = HxSpace.xs,
                        top = HxSpace.sm,
                        bottom = HxSpace.xs,
                    ),
                )
            }
        }

        // Exactly one branch adds items. The list is therefore the header followed by either one
        // placeholder item or the ready content.
        when (state.phase) {
            LocationsPhase.Loading -> {
                item("skeleton", "skeleton") {
                    Column(modifier = Modifier.contentWidth()) {
                        // The five skeleton rows pass entrance indexes 0 through 4 to the shared
                        // clock, giving each placeholder its own index.
                        LocationRowSkeleton(modifier = Modifier.entrance(clock, 0))
                        LocationRowSkeleton(modifier = Modifier.entrance(clock, 1))
                        LocationRowSkeleton(modifier = Modifier.entrance(clock, 2))
                        LocationRowSkeleton(modifier = Modifier.entrance(clock, 3))
                        LocationRowSkeleton(modifier = Modifier.entrance(clock, 4))
                    }
                }
            }

            // With no subscription, the only way forward offered here is onAddSubscription.
            LocationsPhase.NoSubscription -> {
                item("empty", "state") {
                    HxEmptyState(
                        title = text(LocationsCopy.emptyTitle),
                        body = text(LocationsCopy.emptySub),
                        modifier = Modifier.contentWidth().padding(top = HxSpace.huge).entrance(clock, 1),
                        icon = HxIcons.bolt,
                        action = HxStateAction(text(LocationsCopy.addSubscription), actions.onAddSubscription),
                        testTag = "state_empty",
                    )
                }
            }

            // Expired uses entrance index 3 and a smaller top padding than the other placeholder
            // states. Its button calls the same onAddSubscription action as the no-subscription
            // state.
            LocationsPhase.Expired -> {
                item("expired", "state") {
                    HxEmptyState(
                        title = text(LocationsCopy.addSubscription),
                        body = text(AppCopy.subscriptionExpiredSub),
                        modifier = Modifier.contentWidth().padding(top = HxSpace.lg).entrance(clock, 3),
                        icon = HxIcons.bolt,
                        action = HxStateAction(text(LocationsCopy.addSubscription), actions.onAddSubscription),
                        testTag = "locations_expired_lead",
                    )
                }
            }

            LocationsPhase.Error -> {
                item("error", "state") {
                    // A null primaryAction means this error state offers no button here.
                    HxErrorState(
                        title = text(AppCopy.loadFailed),
                        body = text(LocationsCopy.errorSub),
                        primaryAction = null,
                        modifier = Modifier.contentWidth().padding(top = HxSpace.huge).entrance(clock, 1),
                    )
                }
            }

            // This is the whole-screen offline phase, and its button opens network settings. The
            // Ready phase reports being offline separately, as a banner.
            LocationsPhase.Offline -> {
                item("offline", "state") {
                    HxOfflineState(
                        title = text(AppCopy.networkOffline),
                        message = text(LocationsCopy.offlineSub),
                        modifier = Modifier.contentWidth().padding(top = HxSpace.huge).entrance(clock, 1),
                        primary = HxStateAction(text(LocationsCopy.openNetworkSettings), actions.onOpenNetworkSettings),
                    )
                }
            }

            LocationsPhase.Ready -> {
                // The query state is hoisted in this function. readyContent receives the current
                // value and writes changes back through onQueryChange, which updates query and in
                // turn re-runs the remembered filter.
                readyContent(
                    actions = actions,
                    state = state,
                    query = query,
                    onQueryChange = { query = it },
                    results = results,
                    orderedLocations = orderedLocations,
                    groups = groups,
                    clock = clock,
                    policy = policy,
                    lang = lang,
                    open = open,
                    select = select,
                    searchingOriginHandler = { _, origin -> sharedOrigin = if (searching) origin else null },
                    beatsHandler = { location, measured -> beats[location.locationId] = measured },
                )
            }
        }
    }
}

/**
 * Selects the location and connects when the selection succeeds.
 */
private fun orderedSelectHandler(actions: LocationsActions): onSelectLocationHandler =
    { location, pid ->
        if (actions.onSelectLocation(location, pid)) {
            // The connection starts only when onSelectLocation returns true. A false result leaves
            // the location unconnected.
            actions.onConnect()
        }
    }

/**
 * Handler for opening a location from the search or country-group list.
 */
private fun onOpenLocationHandler(actions: LocationsActions): onOpenLocationHandler =
    { location, origin ->
        actions.onSelectLocation(location, origin)
    }

/**
 * The ready-state list: search field, show-routes toggle, offline banner, running speed
 * test strip, and the filtered rows or the empty-search state.
 */
private fun LazyListScope.readyContent(
    state: LocationsUiState,
    actions: LocationsActions,
    query: String,
    onQueryChange: (String) -> Unit,
    results: List<Location>,
    orderedLocations: List<Location>,
    groups: List<LocationGroup>,
    clock: EntranceClock,
    policy: com.veldario.vpn.ui.design.MotionPolicy,
    lang: com.veldario.vpn.ui.copy.AppLanguage,
    select: onSelectLocationHandler,
    open: onOpenLocationHandler,
    searchingOriginHandler: (location: Location, origin: Int?) -> Unit,
    beatsHandler: (location: Location, beats: Int) -> Unit,
) {
    // This repeats the caller's blank check on the query passed in, so both functions agree on
    // what searching means.
    val searching = query.isNotBlank()
    // Entrance order of the items above the rows.
    var entranceIndex = 0

    // The post-increment returns the old value, so the search field gets index 0 and the toggle
    // gets 1. If the screen is offline the banner takes the next index, and a running speed test
    // takes the one after. Offline with a test running gives indexes 0, 1, 2 and 3. Online with a
    // test running gives the strip index 2. Each index is copied into a val because the item
    // lambdas run later, after entranceIndex has moved on.
    val searchIndex = entranceIndex++
    item {
        LocationsSearchField(
            query = query,
            onQueryChange = onQueryChange,
            modifier = Modifier.contentWidth().entrance(clock, searchIndex),
        )
    }

    val routesIndex = entranceIndex++
    item {
        ShowRoutesToggle(
            show = state.showRoutes,
            onShow = actions.onShowRoutes,
            modifier = Modifier.contentWidth().entrance(clock, routesIndex),
        )
    }

    // The offline banner is added only while state.isOffline is true, and it takes an entrance
    // index only in that case.
    if (state.isOffline) {
        val bannerIndex = entranceIndex++
        item {
            HxBanner(
                title = text(AppCopy.networkOffline),
                body = text(LocationsCopy.offlineBanner),
                tone = HxTone.Caution,
                modifier = Modifier
                    .contentWidth()
                    .entrance(clock, bannerIndex)
                    .then(itemMotion(policy)),
                leadingIcon = HxIcons.offline,
                testTag = "locations_offline",
            )
        }
    }

    val speedTest = state.speedTest
    // Copying the value into a local val lets the is-check smart-cast it, so SpeedTestStrip
    // receives the Running value. Any other speed-test state adds no strip and uses no entrance
    // index.
    if (speedTest is SpeedTestUi.Running) {
        val speedTestIndex = entranceIndex++
        item {
            SpeedTestStrip(
                speedTest,
                actions.onRunSpeedTest,
                actions.onCancelSpeedTest,
                modifier = Modifier
                    .contentWidth()
                    .entrance(clock, speedTestIndex)
                    .then(itemMotion(policy)),
            )
        }
    }

    when {
        // Branch order matters here. Checking for empty results before the plain searching case
        // stops a search with no matches from showing a results header with no rows. An empty list
        // while not searching falls through to the last branch and adds no rows.
        searching && results.isEmpty() -> {
            // The query matched nothing; clear-search resets it.
            item("search-empty", "state") {
                // The clear action sets the query to an empty string through onQueryChange, which
                // returns the screen to the unfiltered list.
                HxEmptyState(
                    title = text(LocationsCopy.searchEmptyTitle),
                    body = text(LocationsCopy.searchEmptySub),
                    modifier = Modifier.contentWidth().then(itemMotion(policy)),
                    icon = HxIcons.search,
                    action = HxStateAction(
                        text(LocationsCopy.clearSearch),
                        action = { onQueryChange("") },
                        testTag = "locations_search_empty_clear",
                        icon = HxIcons.close,
                    ),
                    testTag = "locations_search_empty",
                )
            }
        }

        searching -> {
            // Result count while searching.
            item("results-header", "header") {
                val count = results.size
                // A count of 1 picks the singular copy and larger counts pick the plural one. Zero
                // never reaches this point, because the previous branch handles it. The count
                // fills the "n" placeholder.
                val c = if (count == 1) LocationsCopy.resultsOne else LocationsCopy.resultsMany
                HxSectionHeader(
                    title = text(c.with("n" to count)),
                    modifier = Modifier.contentWidth().then(itemMotion(policy)),
                )
            }
            // Rows are keyed by locationId, so ids must be unique within results. LazyColumn
            // rejects duplicate keys.
            itemsIndexed(
                results,
                key = { _, location -> location.locationId },
                contentType = { _, _ -> "row" },
            ) { _, location ->
                val (startLabel, endLabel) = resolveTrioLabels(location, lang)
                // currentServer is null when nothing has been detected. Otherwise it is true only
                // when both the country code and the city match this row. onInspect opens the row
                // with BlockedOrigin.Flat, and search rows use entrance index 4.
                LocationRow(
                    location = location,
                    selected = location.locationId == state.selectedLocationId,
                    demand = state.demandBand(location.locationId),
                    blockedExplanation = state.blockedReasonFor(location.locationId),
                    onSelect = select,
                    onOpenDetail = open,
                    onInspect = { openLocation -> open(openLocation, BlockedOrigin.Flat) },
                    floorVisible = state.trueLocationAnchorsVisible.contains(location.locationId),
                    currentServer = state.detected?.let { it.countryCode == location.countryCode && it.city == location.city },
                    startLabel = startLabel,
                    endLabel = endLabel,
                    onSearchingOriginChanged = { searchingOriginHandler(location, it) },
                    onBeatsMeasurement = { beatsHandler(location, it) },
                    modifier = Modifier.contentWidth().then(itemMotion(policy)).entrance(clock, 4),
                )
            }
        }

        else -> itemsIndexed(
            results,
            key = { _, location -> location.locationId },
            contentType = { _, location ->
                val cc = location.countryCode
                val city = location.city
                if (city == "Fastest" || city == "Any" || location.isLocked) "special-row"
                else if (location in groups.flatMap { it.all }) "group-row"
                else if (cc == "---" || cc.ifEmpty { null }?.isEmpty() != false) "special-row"
                else "row"
            },
        ) { _, location ->
            val (startLabel, endLabel) = resolveTrioLabels(location, lang)
            // The content type above is chosen in order: a city of "Fastest" or "Any", or a locked
            // location, gives "special-row". Otherwise, membership in any group gives "group-row".
            // After that, a country code of "---" or an empty one gives "special-row". For an
            // empty code, ifEmpty yields null and null != false is true. For "DE", isEmpty() is
            // false, so the test fails and the type becomes "row". Rows outside search use
            // entrance index 5.
            LocationRow(
                location = location,
                selected = location.locationId == state.selectedLocationId,
                demand = state.demandBand(location.locationId),
                blockedExplanation = state.blockedReasonFor(location.locationId),
                onSelect = select,
                onOpenDetail = open,
                onInspect = { openLocation -> open(openLocation, BlockedOrigin.Flat) },
                floorVisible = state.trueLocationAnchorsVisible.contains(location.locationId),
                currentServer = state.detected?.let { it.countryCode == location.countryCode && it.city == location.city },
                startLabel = startLabel,
                endLabel = endLabel,
                onSearchingOriginChanged = { searchingOriginHandler(location, it) },
                onBeatsMeasurement = { beatsHandler(location, it) },
                modifier = Modifier.contentWidth().then(itemMotion(policy)).entrance(clock, 5),
            )
        }
    }
}
