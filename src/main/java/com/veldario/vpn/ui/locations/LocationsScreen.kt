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
import com.veldario.vpn.ui.design.HxTerminalStatus
import com.veldario.vpn.ui.design.hxPageBackground

/**
 * Global Locations screen — sections Smart → Recent → Favorites → All.
 * Search with a non-blank query in the Ready phase bypasses the sections and
 * shows the ordered results instead.
 * Pull-to-refresh calls the subscription refresh action. Section names are
 * fixed English code tokens.
 */

private const val SECTION_SMART = "smart"
private const val SECTION_RECENT = "recent"
private const val SECTION_FAV = "fav"
private const val SECTION_ALL = "all"
private const val SECTION_SEARCH = "search"

@Composable
fun LocationsScreen(
    state: LocationsUiState,
    actions: LocationsActions,
    modifier: Modifier = Modifier,
    initialQuery: String = "",
) {
    val colors = Hx.colors
    val policy = Hx.motion
    val lang = currentLanguage

    // ─── Search + focus + local origin choice (survive rotation). ───
    val query = rememberSaveable { mutableStateOf(initialQuery) }
    // Holds the section token the current choice was made from. The same location can show in
    // Smart, Recent, Favorites and All, and isSelectedCard gets both this token and the row's
    // section. It is saveable, so the highlighted section survives rotation.
    val sharedOrigin = rememberSaveable { mutableStateOf<String?>(null) }
    // This is a plain map, not snapshot state. Writing to it never triggers recomposition, and it
    // is rebuilt empty after rotation or process recreation.
    val beats = remember { HashMap<String, Long>() }
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    val focus = LocalFocusManager.current
    // Scrolling starts by dropping focus from the search field. Only the start of a scroll acts;
    // its end is ignored.
    LaunchedEffect(listState) {
        snapshotFlow { listState.isScrollInProgress }
            .collect { scrolling -> if (scrolling) focus.clearFocus() }
    }

    // ─── Pull to refresh — subscription refresh path. ───
    val refreshState = rememberPullToRefreshState()
    val clock = rememberEntranceClock(state.phase)
    val threshold = PullToRefreshDefaults.PositionalThreshold
    // Loading is the only listed phase left out, so a pull cannot start a second load while the
    // skeleton is showing.
    val canRefresh =
        state.phase == LocationsPhase.Ready ||
            state.phase == LocationsPhase.Expired ||
            state.phase == LocationsPhase.Unavailable ||
            state.phase == LocationsPhase.Error ||
            state.phase == LocationsPhase.NoSubscription

    // ─── Derivations — search bypasses sections entirely. ───
    val searching = query.value.isNotBlank() && state.phase == LocationsPhase.Ready
    // Outside a search this holds an empty list, and the search branch below never reads it then.
    val results = remember(state.locations, query.value, lang) {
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
    val groups = remember(state.locations, lang) {
        groupByRegion(
            state.locations.filter {
                ownerLocationRank(it.countryCode) == Int.MAX_VALUE
            },
            lang,
        )
    }

    // Both callbacks carry the section token so selectLocation and openLocationDetail can record
    // which section the tap came from.
    val select: (String, LocationItem) -> Unit =
        { section, item -> selectLocation(scope, actions, sharedOrigin, beats, policy, section, item) }
    val open: (String, LocationItem) -> Unit =
        { section, item -> openLocationDetail(actions, sharedOrigin, section, item) }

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
        // This inset drives both the list's top padding and the height of the fade box, so content
        // starts below the status bar and scrolls under the fade.
        val statusTop = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()

        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .testTag("locations_list")
                .graphicsLayer {
                    // The pull fraction can pass 1 when the user drags beyond the threshold.
                    // Clamping to 0..1 caps the list offset at exactly one threshold, so a drag
                    // halfway to the threshold shifts the list by half of it.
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
            item("header") {
                val focusRequester = remember { FocusRequester() }
                LocationsHeader(
                    query = query.value,
                    onQueryChange = { query.value = it },
                    focusRequester = focusRequester,
                    clock = clock,
                    policy = policy,
                )
            }

            when {
                // The order of these branches matters. Loading wins over everything, and an empty
                // Ready list shows the empty state even when a query is typed, before the search
                // branch is reached.
                state.phase == LocationsPhase.Loading -> item("skeleton") {
                    Column(
                        Modifier.heightIn(min = 360.dp).testTag("locations_skeleton"),
                        verticalArrangement = Arrangement.spacedBy(HxSpace.sm),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // The skeleton uses entrance indices 1..4 so the placeholder cards stagger
                        // in one after another.
                        repeat(4) { i ->
                            LocationSkeletonCard(
                                Modifier.SectionEntrance(clock, i + 1),
                                i,
                            )
                        }
                    }
                }
                state.phase == LocationsPhase.Ready && state.locations.isEmpty() ->
                    item("empty") {
                        Column(
                            Modifier
                                .fillMaxWidth()
                                .heightIn(min = 320.dp)
                                .testTag("locations_empty"),
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            HxTerminalStatus(
                                text = Copy.Locations.Empty.label(lang),
                                modifier = Modifier
                                    .SectionEntrance(clock, 0)
                                    .padding(horizontal = HxSpace.gutter),
                            )
                        }
                    }
                state.phase == LocationsPhase.Ready && searching ->
                    if (results.isEmpty()) {
                        // The section token is reused as the item key here. This branch and
                        // sectionList are mutually exclusive, so the key is never emitted twice.
                        item(SECTION_SEARCH) {
                            SectionHeader(
                                title = Copy.Locations.Search.label(lang),
                                rule = SearchRule,
                                ruleLabel = Copy.Locations.Search.label(lang),
                                clock = clock,
                                index = 1,
                            )
                        }
                        item("search_empty") {
                            HxTerminalStatus(
                                text = Copy.Locations.SearchEmpty.label(lang),
                                modifier = Modifier
                                    .SectionEntrance(clock, 2)
                                    .padding(
                                        horizontal = HxSpace.md,
                                        vertical = HxSpace.xs,
                                    ),
                            )
                        }
                    } else {
                        sectionList(
                            SECTION_SEARCH,
                            Copy.Locations.Results.label(lang),
                            Copy.Locations.Results.label(lang),
                            sharedControlRule("search-divider"),
                            results,
                            state,
                            sharedOrigin,
                            clock,
                            lang,
                            select,
                            open,
                            startIndex = 1,
                        )
                    }
                else -> {
                    // Ladder: Smart → Recent → Favorites → All.
                    sectionList(
                        SECTION_SMART,
                        Copy.Locations.Smart.label(lang),
                        Copy.Locations.Smart.label(lang),
                        sharedControlRule("smart-divider"),
                        listOf(smartLocation(lang)),
                        state,
                        sharedOrigin,
                        clock,
                        lang,
                        select,
                        open,
                        startIndex = 1,
                    )

                    // Recent holds at most one row, the first history entry found among the
                    // owner-ranked locations. When nothing matches, the whole section is omitted.
                    val firstHistory =
                        firstLocationHistory(state.history, orderedLocations)
                    if (firstHistory != null) {
                        sectionList(
                            SECTION_RECENT,
                            Copy.Locations.Recent.label(lang),
                            Copy.Locations.Recent.label(lang),
                            sharedControlRule("recent-divider"),
                            listOf(firstHistory),
                            state,
                            sharedOrigin,
                            clock,
                            lang,
                            select,
                            open,
                            startIndex = 2,
                        )
                    }

                    val fav = orderedLocations.filter { it.favorite }
                    if (fav.isNotEmpty()) {
                        sectionList(
                            SECTION_FAV,
                            Copy.Locations.Favorites.label(lang),
                            Copy.Locations.Favorites.label(lang),
                            sharedControlRule("favorites-divider"),
                            fav,
                            state,
                            sharedOrigin,
                            clock,
                            lang,
                            select,
                            open,
                            startIndex = 3,
                        )
                    }

                    // All — the regional groups.
                    item(SECTION_ALL) {
                        SectionHeader(
                            title = Copy.Locations.All.label(lang),
                            rule = sharedControlRule("all-divider"),
                            ruleLabel = Copy.Locations.All.label(lang),
                            clock = clock,
                            index = 3,
                        )
                    }
                    groups.forEach { group ->
                        item("grp_${group.id}_h") {
                            RegionGroupHeader(
                                group = group,
                                lang = lang,
                                clock = clock,
                                index = 3,
                            )
                        }
                        if (group.id in setOf(REGION_DEMO_OVERSEAS, REGION_DEMO_REBELS)) {
                            item("grp_partner_unavailable") {
                                PartnerStrip(
                                    Modifier
                                        .SectionEntrance(clock, 3)
                                        .padding(bottom = HxSpace.xs)
                                        .testTag("locations_partner_strip"),
                                )
                            }
                        }
                        items(
                            items = group.items,
                            key = { "all_${it.id}" },
                        ) { loc ->
                            val entry = loc.Entrance(clock, 3)
                            // The literal "all" matches SECTION_ALL. A mismatch would break the
                            // selection and connected highlight for rows in this section.
                            LocationRow(
                                location = loc,
                                selected = isSelectedCard(
                                    state.selectedId,
                                    sharedOrigin.value,
                                    "all",
                                    loc,
                                ),
                                connectedHighlight = isConnectedHighlight(
                                    state.connectedState,
                                    state.selectedId,
                                    sharedOrigin.value,
                                    "all",
                                    loc,
                                ),
                                showClock = false,
                                onSelect = { select("all", loc) },
                                onOpen = { open("all", loc) },
                                modifier = entry,
                                failureClearsAt =
                                    actions.failureClearDeadlineFor(LocationRef(loc)),
                            )
                        }
                    }
                }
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

        // Box draws its children in order, so the indicator is composed last to sit above both the
        // shifted list and the top fade.
        WingRefreshIndicator(
            state = refreshState,
            isRefreshing = state.refreshing,
            modifier = Modifier
                .align(Alignment.TopCenter)
                .statusBarsPadding()
                .testTag("locations_refresh"),
        )
    }
}
