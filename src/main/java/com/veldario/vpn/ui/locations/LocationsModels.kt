/*
 * Derives display data for location lists and builds localized strings from copy resolved for an
 * AppLanguage. Ordering puts a fixed list of country codes first and then compares names with a
 * collator for Farsi or US English. Grouping buckets items by region in ordinal order. No function
 * keeps state between calls.
 */
package com.veldario.vpn.ui.locations

import com.veldario.vpn.ui.connection.LatencyGrade
import com.veldario.vpn.ui.copy.AppLanguage
import com.veldario.vpn.ui.copy.Copy
import com.veldario.vpn.ui.copy.HxFormat
import com.veldario.vpn.ui.model.RouteLane
import java.text.Collator
import java.util.Locale

val RouteLane.chip: Copy
    get() = when (this) {
        RouteLane.Direct -> LocationsCopy.laneDirect
        RouteLane.Vip -> LocationsCopy.laneVip
        RouteLane.Cloud -> LocationsCopy.laneCloud
        RouteLane.Backup -> LocationsCopy.laneBackup
        RouteLane.Other -> LocationsCopy.laneOther
    }

val RouteLane.info: Copy
    get() = when (this) {
        RouteLane.Direct -> LocationsCopy.laneDirectInfo
        RouteLane.Vip -> LocationsCopy.laneVipInfo
        RouteLane.Cloud -> LocationsCopy.laneCloudInfo
        RouteLane.Backup -> LocationsCopy.laneBackupInfo
        RouteLane.Other -> LocationsCopy.laneOtherInfo
    }

/**
 * Returns null when no item is available. Example: a Good item at 180 ms keys to 180 and an Ok
 * item at 40 ms keys to 100040, so the Good item wins despite its higher ping.
 */
fun smartChoiceOf(items: List<LocationItem>): LocationItem? =
    items
        .filter { it.available }
        .minByOrNull { item ->
            // Grade dominates; ping breaks ties within a grade, unknown ping sorts last.
            val bucket = when (item.grade) {
                LatencyGrade.Good -> 0
                LatencyGrade.Ok -> 1
                LatencyGrade.Unmeasured -> 2
                LatencyGrade.Slow -> 3
                LatencyGrade.Unreachable -> 4
            }
            // A missing ping adds 99,999, so that item sorts after measured pings of its grade but
            // before the next grade.
            bucket * 100_000L + (item.pingMillis ?: 99_999)
        }

/**
 * Keeps items with a positive last-used time and detail, newest first, capped at max; a max of
 * zero gives an empty list and a negative max makes take throw.
 */
fun recentsOf(items: List<LocationItem>, max: Int = LocationsUiState.MAX_RECENTS): List<LocationItem> =
    items
        .filter { it.lastUsedAtMillis > 0 && it.hasDetail }
        .sortedByDescending { it.lastUsedAtMillis }
        .take(max)

private val OWNER_LOCATION_CODES = listOf("DE", "NL", "TR", "ES", "GB", "RU", "FR", "FI", "SE", "US")
/**
 * Each code maps to its list position, so "DE" ranks 0 and "US" ranks 9.
 */
private val OWNER_LOCATION_RANK = OWNER_LOCATION_CODES.withIndex().associate { it.value to it.index }
/**
 * Uppercasing with Locale.US lets "de" rank 0; unlisted codes get Int.MAX_VALUE and sort after
 * every listed one.
 */
fun ownerLocationRank(countryCode: String): Int =
    OWNER_LOCATION_RANK[countryCode.uppercase(Locale.US)] ?: Int.MAX_VALUE

/**
 * Listed countries come first in list order; unlisted countries tie on rank and fall back to the
 * collator on localized names.
 */
fun orderLocationItems(items: List<LocationItem>, language: AppLanguage): List<LocationItem> {
    val collator = Collator.getInstance(if (language == AppLanguage.Fa) Locale.forLanguageTag("fa") else Locale.US)
    return items.sortedWith { a, b ->
        compareValues(ownerLocationRank(a.countryCode), ownerLocationRank(b.countryCode)).takeIf { it != 0 }
            ?: collator.compare(a.name.resolve(language), b.name.resolve(language))
    }
}

/**
 * Only regions that have items produce a group.
 */
fun groupByRegion(items: List<LocationItem>, language: AppLanguage): List<RegionGroup> {
    val collator = Collator.getInstance(if (language == AppLanguage.Fa) Locale.forLanguageTag("fa") else Locale.US)
    return items
        .groupBy { it.region }
        .toSortedMap(compareBy { it.ordinal })
        .map { (region, regionItems) ->
            RegionGroup(
                region = region,
                items = regionItems.sortedWith { a, b ->
                    // Available locations first, then by localized name.
                    compareValues(b.available, a.available).takeIf { it != 0 }
                        ?: collator.compare(a.name.resolve(language), b.name.resolve(language))
                },
            )
        }
}

/**
 * The singular copy is chosen only for exactly 1, so 0 uses the plural form; each text fills
 * placeholder n before the two are joined for the language.
 */
fun locationsSummary(countries: Int, routes: Int, language: AppLanguage): String {
    val countryText = (if (countries == 1) LocationsCopy.countriesOne else LocationsCopy.countriesMany)
        .with("n" to countries).resolve(language)
    val routeText = (if (routes == 1) LocationsCopy.routesOne else LocationsCopy.routesMany)
        .with("n" to routes).resolve(language)
    return HxFormat.join(listOf(countryText, routeText), language)
}

fun healthLine(
    grade: LatencyGrade,
    pingMillis: Long?,
    link: LocationLink,
    available: Boolean,
    language: AppLanguage,
): String = when {
    // An active link shows only its own word, or an empty string when it has none.
    link.active -> link.word?.resolve(language).orEmpty()
    else -> {
        // Ping text appears only when the ping is known, the item is available and the grade is
        // not Unreachable; unavailable items therefore show just the Unreachable word.
        val ping = pingMillis
            ?.takeIf { available && grade != LatencyGrade.Unreachable }
            ?.let { HxFormat.latency(it, language) }
        when {
            // An available, unmeasured item with a ping shows only the latency, with no grade
            // word; for example, an available Ok item at 80 ms falls through and joins the Ok word
            // with its latency.
            available && grade == LatencyGrade.Unmeasured && ping != null -> ping
            else -> HxFormat.join(
                listOfNotNull(
                    (if (available) grade else LatencyGrade.Unreachable).word.resolve(language),
                    ping,
                ),
                language,
            )
        }
    }
}
