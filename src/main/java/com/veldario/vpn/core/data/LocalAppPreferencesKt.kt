@file:JvmName("LocalAppPreferencesKt")

package com.veldario.vpn.core.data

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences

import com.veldario.vpn.core.model.FinalMaskMode
import com.veldario.vpn.platform.Context
import com.veldario.vpn.platform.preferencesDataStore

const val QUIC_MODE_AUTO = "auto"

const val QUIC_MODE_ON = "on"

const val QUIC_MODE_OFF = "off"

/**
 * Soft limit: with null liveIds, or when every stored id is live, the set keeps growing past this
 * size.
 */
private const val SEEN_IDS_SOFT_CAP = 200

/**
 * Encode site-rules entries into a newline-joined string; entries are
 * trimmed, blanks dropped and duplicates removed.
 */
fun encodeSiteRulesList(entries: List<String>): String =
    entries
        .map { it.trim() }
        .filter { it.isNotEmpty() }
        .distinct()
        .joinToString("\n")

/** Decode the newline-joined site-rules string back into a clean list. */
fun decodeSiteRulesList(stored: String?): List<String> =
    stored
        ?.split('\n')
        ?.map { it.trim() }
        ?.filter { it.isNotEmpty() }
        ?.distinct()
        .orEmpty()

/**
 * Normalize a stored FinalMask-mode string. Unknown / null values
 * fall back to [FinalMaskMode.Smart].
 */
fun normalizeFinalMaskMode(mode: String?): FinalMaskMode =
    when (mode?.trim()?.lowercase()) {
        "control" -> FinalMaskMode.Control
        "finalmask" -> FinalMaskMode.FinalMask
        else -> FinalMaskMode.Smart
    }

/**
 * Adds [newId] to the stored seen-id set. Once the set has reached
 * [cap] and a live id set is given, ids no longer in [liveIds] are
 * dropped first.
 */
fun boundedSeenIds(
    stored: Set<String>?,
    liveIds: Set<String>?,
    newId: String,
    cap: Int = SEEN_IDS_SOFT_CAP,
): Set<String> {
    // A null stored set counts as empty.
    val base = stored.orEmpty()
    // Pruning runs only when live ids are given and the set has reached cap. With cap 200, 200
    // stored and 150 of them live, 150 are kept, and newId brings it to 151.
    val working = if (liveIds != null && base.size >= cap) {
        base.filterTo(mutableSetOf()) { it in liveIds }
    } else {
        base.toMutableSet()
    }
    // Added after pruning, so newId stays even when it is absent from liveIds.
    working.add(newId)
    return working
}

/** Whether [themeMode] is one of "light", "dark" or "system". */
fun isSupportedThemeMode(themeMode: String): Boolean =
    themeMode == "light" || themeMode == "dark" || themeMode == "system"

/**
 * Normalize an arbitrary string into a supported theme value, or null
 * when the input is not a supported theme. Trimmed + lowercased.
 */
fun normalizeSupportedThemeMode(themeMode: String?): String? =
    themeMode?.trim()?.lowercase()?.takeIf(::isSupportedThemeMode)

/**
 * Case-sensitive; normalizeSupportedQuicMode trims and lowercases before this check.
 */
fun isSupportedQuicMode(mode: String): Boolean =
    mode == QUIC_MODE_AUTO || mode == QUIC_MODE_ON || mode == QUIC_MODE_OFF

fun normalizeSupportedQuicMode(mode: String?): String? =
    mode?.trim()?.lowercase()?.takeIf(::isSupportedQuicMode)

/**
 * Exact match only, so a region tag such as en-US is rejected.
 */
fun isSupportedLanguageTag(languageTag: String): Boolean =
    languageTag == "fa" || languageTag == "en"

fun normalizeSupportedLanguageTag(languageTag: String?): String? =
    languageTag?.trim()?.lowercase()?.takeIf(::isSupportedLanguageTag)

internal val Context.veldarioAppPreferencesDataStore: DataStore<Preferences> by preferencesDataStore("veldario_app_preferences")
