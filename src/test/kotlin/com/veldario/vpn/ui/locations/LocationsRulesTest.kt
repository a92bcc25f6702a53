/*
 * Exercises the functions behind the Locations list, using LocationItem values built by the loc
 * helper. The tests cover search filtering, region grouping, ordering and favourites, the best
 * pick and its row, recents, and numbering of route-method labels. Most tests pass lists in a
 * scrambled order and assert the exact order that comes back.
 */
package com.veldario.vpn.ui.locations

import com.veldario.vpn.ui.connection.LatencyGrade
import com.veldario.vpn.ui.copy.AppLanguage
import com.veldario.vpn.ui.copy.Copy
import com.veldario.vpn.ui.model.RouteLane
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The rules the Locations list rests on: search, grouping, ordering, favourites and the best pick. */
class LocationsRulesTest {

    /**
     * Builds a LocationItem with the string "sub-<code>" and one route per lane. Each route has
     * the id "<code>-<index>", copies the location's grade and ping, and is unpinned. The defaults
     * are a Good grade, a 50 ms ping, available, not a favourite and a last-used time of 0.
     */
    private fun loc(
        code: String, fa: String, en: String,
        grade: LatencyGrade = LatencyGrade.Good, ping: Long? = 50, available: Boolean = true,
        favorite: Boolean = false, lastUsed: Long = 0, lanes: List<RouteLane> = emptyList(),
    ) = LocationItem(
        code, Copy(fa, en), grade, ping, available, favorite, LocationLink.None, "sub-$code",
        lanes.mapIndexed { i, lane -> RouteItem("$code-$i", lane, grade, ping, pinned = false) }, lastUsed,
    )

    private val germany = loc("DE", "آلمان", "Germany")
    /**
     * Only Turkey has a lane (Vip), so it is the one a lane search for "vip" finds.
     */
    private val turkey = loc("TR", "ترکیه", "Turkey", lanes = listOf(RouteLane.Vip))
    private val japan = loc("JP", "ژاپن", "Japan")
    private val us = loc("US", "آمریکا", "United States")

    @Test
    fun searchMatchesPersianAndEnglishNamesAliasesAndLanes() {
        val all = listOf(germany, turkey, japan, us)
        // Arabic letter forms fold to Persian ones, and case never matters.
        assertEquals(listOf(turkey), LocationSearch.filter(all, "تركيه"))
        assertEquals(listOf(germany), LocationSearch.filter(all, "GERM"))
        // "usa" finds the United States although neither of its names contains it, so search looks
        // beyond the two names.
        assertEquals(listOf(us), LocationSearch.filter(all, "usa"))
        assertEquals(listOf(turkey), LocationSearch.filter(all, "vip"))
        // Queries of two letters or fewer match only from the start of a key.
        assertTrue(LocationSearch.matches(germany, "ge"))
        assertFalse(LocationSearch.matches(germany, "er"))
        assertTrue(LocationSearch.filter(all, "atlantis").isEmpty())
        // A blank query returns the whole list unchanged.
        assertEquals(all, LocationSearch.filter(all, "  "))
    }

    @Test
    fun regionsComeInTheirOrderWithAvailablePlacesFirst() {
        // France is marked unavailable; the XX entry lands in the Other region.
        val down = loc("FR", "فرانسه", "France", available = false)
        val nowhere = loc("XX", "جای دیگر", "Elsewhere")
        // The input is shuffled, yet the regions come back as Europe, Middle East, Asia, then
        // Other.
        val groups = groupByRegion(listOf(japan, nowhere, down, turkey, germany), AppLanguage.En)
        assertEquals(
            listOf(LocationRegion.Europe, LocationRegion.MiddleEast, LocationRegion.Asia, LocationRegion.Other),
            groups.map { it.region },
        )
        // Within Europe, unavailable France follows Germany even though the input listed it first.
        assertEquals(listOf(germany, down), groups.first().items)
    }

    @Test
    fun ownerRankedCountriesLeadAndFavouritesFollowTheSameOrder() {
        val state = LocationsUiState(
            locations = listOf(japan, us.copy(favorite = true), turkey.copy(favorite = true), germany),
        )
        // The result DE, TR, US, JP differs from the input order. Favouriting US and TR does not
        // move them ahead of DE.
        assertEquals(listOf("DE", "TR", "US", "JP"), orderLocationItems(state.locations, AppLanguage.En).map { it.countryCode })
        // Favourites keep the full list's relative order, TR before US, though the input lists US
        // first; here the Fa language gives that same order.
        assertEquals(listOf("TR", "US"), state.favouritesIn(AppLanguage.Fa).map { it.countryCode })
    }

    @Test
    fun bestPickPrefersGradeThenPingAndSkipsUnavailable() {
        val fastButDown = loc("NL", "هلند", "Netherlands", ping = 5, available = false)
        val okButQuick = loc("SE", "سوئد", "Sweden", grade = LatencyGrade.Ok, ping = 10)
        val goodSlow = loc("FI", "فنلاند", "Finland", ping = 90)
        val goodQuick = loc("GB", "انگلیس", "United Kingdom", ping = 40)
        // Trace: NL is skipped as unavailable. SE has the lowest remaining ping but a worse grade.
        // Of the two Good places, GB wins with 40 ms over FI's 90 ms.
        assertEquals(goodQuick, smartChoiceOf(listOf(fastButDown, okButQuick, goodSlow, goodQuick)))
        // A Good place with no ping loses to one with a known 90 ms ping.
        assertEquals(goodSlow, smartChoiceOf(listOf(goodSlow, goodQuick.copy(pingMillis = null))))
        // With no available place there is no pick.
        assertNull(smartChoiceOf(listOf(fastButDown)))

        // The lowercase pickCode "gb" finds GB, and the row carries GB's 40 ms ping.
        val row = bestRowOf(enabled = true, pickCode = "gb", failing = false, listOf(goodSlow, goodQuick))
        assertEquals("GB", row.pickCode)
        assertEquals(40L, row.pingMillis)
        // An unknown pick code still yields a row, but one with no pickName.
        assertNull(bestRowOf(true, "ZZ", false, listOf(goodQuick)).pickName)
    }

    @Test
    fun recentsKeepUsedPlacesNewestFirst() {
        val recents = recentsOf(
            listOf(germany.copy(lastUsedAtMillis = 10), japan, turkey.copy(lastUsedAtMillis = 30), loc(" ", "", "", lastUsed = 50)),
        )
        assertEquals(listOf("TR", "DE"), recents.map { it.countryCode })
    }

    @Test
    fun routeMethodsAreNumberedOnlyWhenShared() {
        // A label is the text after '▸', trimmed; "d" has no arrow and gets no label. The two
        // xhttp routes share a method and are numbered 1 and 2 in input order, while ws appears
        // once and gets no number.
        val labels = RouteMethod.labels(listOf("a" to "DE ▸ xhttp", "b" to "DE ▸ ws", "c" to "DE ▸  xhttp ", "d" to "plain"))
        assertEquals(mapOf("a" to RouteMethod.Label("xhttp", 1), "b" to RouteMethod.Label("ws", null), "c" to RouteMethod.Label("xhttp", 2)), labels)
    }
}
