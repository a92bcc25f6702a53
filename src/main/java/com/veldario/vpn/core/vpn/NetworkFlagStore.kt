package com.veldario.vpn.core.vpn

import com.veldario.vpn.core.model.VpnRoute
import com.veldario.vpn.platform.Context
import com.veldario.vpn.platform.Log
import com.veldario.vpn.platform.SharedPreferences
import kotlinx.serialization.json.Json

/**
 * Persists the per-network config flagging in [NetworkFlagRules.Book].
 *
 * The book is keyed by network signature, then by config fingerprint.
 * Everything is best-effort: storage failures are logged or swallowed, and an
 * unreadable book is treated as empty.
 */
object NetworkFlagStore {
    private const val TAG = "VeldarioVpn"
    private const val PREFS = "veldario_network_flags"
    /**
     * A different key would start from an empty book and leave the old entry unread.
     */
    private const val KEY = "book_v1"

    /**
     * Unknown keys are ignored so a stored book with extra fields still decodes. Defaults are
     * written out so every field is stored explicitly.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    /**
     * Serializes the load-change-store cycle in update. Plain reads through load do not take it.
     */
    private val lock = Any()

    /** A live [route] carried real data on [context]'s network — clear its flag. */
    fun passed(context: Context, route: VpnRoute, now: Long = System.currentTimeMillis()) {
        val network = NetworkIdentity.current(context) ?: return
        val fingerprint = NetworkFlagRules.fingerprint(route)
        // Checked before the update so the log only reports an actually lifted flag.
        val wasMarked = load(context).networks[network]?.containsKey(fingerprint) == true
        update(context) { NetworkFlagRules.passed(NetworkFlagRules.prune(it, now), network, fingerprint, now) }
        if (wasMarked) Log.i(TAG, "network flag cleared on $network (config carried data)")
    }

    /**
     * Did [route] carry real data on [context]'s network recently?
     * Returns `true` when the network cannot be identified.
     */
    fun passedRecently(context: Context, route: VpnRoute, now: Long = System.currentTimeMillis()): Boolean {
        val network = NetworkIdentity.current(context) ?: return true
        return NetworkFlagRules.passedRecently(load(context), network, NetworkFlagRules.fingerprint(route), now)
    }

    /** Fingerprints currently flagged on [context]'s network. */
    fun flaggedHere(context: Context, now: Long = System.currentTimeMillis()): Set<String> {
        val network = NetworkIdentity.current(context) ?: return emptySet()
        return NetworkFlagRules.flagged(load(context), network, now)
    }

    /** Is this config currently flagged on this network? */
    fun isFlaggedHere(context: Context, route: VpnRoute, now: Long = System.currentTimeMillis()): Boolean =
        NetworkFlagRules.fingerprint(route) in flaggedHere(context, now)

    /**
     * Records one failure strike of [weight] for [route] on [context]'s network.
     * Returns whether the config is flagged here after this strike, or false when
     * the network cannot be identified. [reason] is only a log hint.
     */
    fun strike(
        context: Context,
        route: VpnRoute,
        reason: String,
        weight: Int = 1,
        now: Long = System.currentTimeMillis(),
    ): Boolean {
        val network = NetworkIdentity.current(context) ?: return false
        val fingerprint = NetworkFlagRules.fingerprint(route)
        // Prune on the write path while we hold the lock.
        val updated = update(context) {
            NetworkFlagRules.strike(NetworkFlagRules.prune(it, now), network, fingerprint, now, weight)
        }
        // Read from the book update returned, not reloaded, so the result includes this strike
        // even if the save failed.
        val flagged = NetworkFlagRules.isFlagged(updated, network, fingerprint, now)
        Log.i(TAG, "network flag strike ($reason) on $network: ${if (flagged) "flagged" else "strike"}")
        return flagged
    }

    /**
     * Claims the recheck for [route] on [context]'s network if it is due, marking it
     * as rechecked. Returns false when not due or when the network cannot be identified.
     */
    fun claimRecheck(context: Context, route: VpnRoute, now: Long = System.currentTimeMillis()): Boolean {
        val network = NetworkIdentity.current(context) ?: return false
        val fingerprint = NetworkFlagRules.fingerprint(route)
        // Set inside the lambda. update runs it synchronously before returning, so the value is
        // final here.
        var due = false
        update(context) { book ->
            val pruned = NetworkFlagRules.prune(book, now)
            due = NetworkFlagRules.recheckDue(pruned, network, fingerprint, now)
            // When not due, the pruned book is still written back.
            if (due) NetworkFlagRules.markRechecked(pruned, network, fingerprint, now) else pruned
        }
        return due
    }

    /**
     * A missing key or any decode failure yields an empty book, so an unreadable entry is
     * overwritten by the next update.
     */
    private fun load(context: Context): NetworkFlagRules.Book = runCatching {
        prefs(context).getString(KEY, null)?.let { json.decodeFromString(NetworkFlagRules.Book.serializer(), it) }
    }.getOrNull() ?: NetworkFlagRules.Book()

    /** Load, apply [change] (returns the new book), store, and return it. Best-effort. */
    private fun update(
        context: Context,
        change: (NetworkFlagRules.Book) -> NetworkFlagRules.Book,
    ): NetworkFlagRules.Book = synchronized(lock) {
        // Loading inside the lock means two updates in this process cannot overwrite each other's
        // changes.
        val next = change(load(context))
        try {
            // apply() stores the book asynchronously. A failure here is only logged.
            prefs(context).edit().putString(KEY, json.encodeToString(NetworkFlagRules.Book.serializer(), next)).apply()
        } catch (error: Throwable) {
            Log.w(TAG, "network flags save failed: ${error::class.simpleName}")
        }
        // The new book is returned even when storing failed, so callers act on this change either
        // way.
        next
    }

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, 0)
}
