package com.veldario.vpn.core.vpn

import com.veldario.vpn.core.vpn.BestLocationRules.Pick
import com.veldario.vpn.platform.Context
import com.veldario.vpn.platform.Log
import com.veldario.vpn.platform.SharedPreferences

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/**
 * Remembers the best-location pick separately for every network the device
 * joins, so a return to a known network reuses the previously picked location.
 *
 * Also holds the current enabled flag + current pick for this network,
 * exposed via [state].
 */
object BestLocationStore {
    private const val PREFS = "veldario_best_location"
    private const val KEY_ENABLED = "enabled_v1"
    private const val KEY_PICKS = "picks_v1"

    private const val TAG = "VeldarioVpn"

    /** Upper bound on how many distinct networks keep a remembered pick. */
    private const val MAX_NETWORKS = 8

    /** Bucket used when the current network has no identity. */
    private const val UNKNOWN_NETWORK = "unknown"

    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    private val lock = Any()

    @Serializable
    data class Book(val picks: Map<String, Pick> = emptyMap())

    private val stateFlow = MutableStateFlow(BestLocationState())
    val state: StateFlow<BestLocationState> = stateFlow.asStateFlow()

    /**
     * Whether best-location mode is currently on, persisted across restarts.
     * On the very first run (no stored value yet, persisted to disk so it happens at
     * most once), defaults to ON when no location has been saved yet, else OFF.
     */
    fun isEnabled(context: Context, hasSavedPick: Boolean): Boolean = try {
        val prefs = prefs(context)
        // Storing the first-run default fixes it, so later calls ignore a changed hasSavedPick.
        if (!prefs.contains(KEY_ENABLED)) {
            prefs.edit().putBoolean(KEY_ENABLED, !hasSavedPick).apply()
        }
        prefs.getBoolean(KEY_ENABLED, !hasSavedPick)
    } catch (_: Throwable) {
        false
    }.also { publish(context, it) }

    fun setEnabled(context: Context, enabled: Boolean) {
        try {
            prefs(context).edit().putBoolean(KEY_ENABLED, enabled).apply()
        } catch (_: Throwable) {
            // Ignore
        }
        // Publishes the requested value even when saving it failed.
        publish(context, enabled)
    }

    fun pickHere(context: Context): Pick? = load(context).picks[network(context)]

    fun remember(context: Context, pick: Pick) {
        val network = network(context)
        update(context) { book ->
            val next = book.copy(picks = book.picks + (network to pick))
            next.copy(picks = cap(next.picks, keep = network))
        }
        Log.i(TAG, "best location on $network: ${pick.countryCode}")
        refresh(context)
    }

    /**
     * Feeds a session-health outcome (see [BestLocationRules]) for
     * [subscriptionId]'s shared pick on the *current* network, and publishes
     * [state] itself when the pick actually changes.
     */
    fun recordOutcome(context: Context, subscriptionId: String, ok: Boolean, now: Long = System.currentTimeMillis()) {
        val network = network(context)
        // Set inside the update lambda, which runs before update returns, so it is read only after
        // the save.
        var changed = false
        update(context) { book ->
            val current = book.picks[network]
            if (current != null) {
                val next = BestLocationRules.recordOutcome(current, subscriptionId, ok, now)
                // A null result is treated as no change, so the book and state stay as they are.
                if (next != null) {
                    changed = true
                    book.copy(picks = book.picks + (network to next))
                } else book
            } else book
        }
        if (changed) refresh(context)
    }

    /** Re-publishes [state] for this network. */
    fun refresh(context: Context) {
        val enabled = try {
            // Unlike isEnabled, this applies no first-run default; a missing value publishes as
            // off.
            prefs(context).getBoolean(KEY_ENABLED, false)
        } catch (_: Throwable) {
            false
        }
        publish(context, enabled)
    }

    private fun publish(context: Context, enabled: Boolean) {
        // A failed read publishes with no pick instead of throwing.
        val pick = runCatching { pickHere(context) }.getOrNull()
        stateFlow.value = BestLocationState(
            enabled = enabled,
            countryCode = pick?.countryCode,
            subscriptionId = pick?.subscriptionId,
            failing = pick?.failing ?: false,
        )
    }

    /** Identity of the current network, or a stable fallback bucket when none is known. */
    private fun network(context: Context): String = NetworkIdentity.current(context) ?: UNKNOWN_NETWORK

    /** Drops the oldest entries, never [keep]'s own entry. */
    private fun cap(picks: Map<String, Pick>, keep: String): Map<String, Pick> {
        if (picks.size <= MAX_NETWORKS) return picks
        return picks.entries
            .sortedByDescending {
                // The current network sorts first via Long.MAX_VALUE, so it always survives;
                // others rank by their latest of pickedAt, lastOkAt and lastFailAt. With 9
                // entries, the one with the oldest such time is dropped.
                if (it.key == keep) Long.MAX_VALUE
                else maxOf(it.value.pickedAt, it.value.lastOkAt, it.value.lastFailAt)
            }
            .take(MAX_NETWORKS)
            .associate { it.key to it.value }
    }

    /**
     * Unreadable or failing storage yields an empty book, so every network looks unpicked.
     */
    private fun load(context: Context): Book = try {
        prefs(context).getString(KEY_PICKS, null)?.let { json.decodeFromString<Book>(it) }
    } catch (_: Throwable) {
        null
    } ?: Book()

    /**
     * Load, change and save run under one lock, so concurrent remember and recordOutcome calls
     * cannot overwrite each other's edits.
     */
    private fun update(context: Context, change: (Book) -> Book) = synchronized(lock) {
        val next = change(load(context))
        runCatching {
            prefs(context).edit().putString(KEY_PICKS, json.encodeToString(next)).apply()
        }.onFailure { Log.w(TAG, "best location save failed: ${it.javaClass.simpleName}") }
    }

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, 0)
}
