package com.veldario.vpn.ui.account

import com.veldario.vpn.platform.Context
import com.veldario.vpn.platform.SharedPreferences

/**
 * Persisted set of group keys whose removal is still pending.
 */
internal object PendingRemovals {

    private const val FILE = "veldario_pending_removals"

    private const val KEY = "group_keys"

    /**
     * Volatile, so a binding made on one thread is seen by readers on others.
     */
    @Volatile
    private var prefs: SharedPreferences? = null

    @Volatile
    private var bound: Context? = null

    /** Binds the prefs to the application context of [context], rebinding only when it changes. */
    fun init(

        context: Context

    ) {

        val app = context.applicationContext

        // Reference check: calling again with the same application context keeps the existing
        // prefs.
        if (bound !== app) {

            bound = app

            prefs = app.getSharedPreferences(FILE, 0)

        }

    }

    /** The group keys currently pending removal; empty before [init]. */
    fun keys(): Set<String> = prefs?.getStringSet(KEY, emptySet()).orEmpty()

    /** Marks [groupKey] as pending removal. */
    fun add(

        groupKey: String

    ) {

        // Does nothing until init has bound the prefs.
        val p = prefs ?: return

        // Writes a new set built from keys() and never changes the set that was read.
        p.edit()?.putStringSet(

            KEY,

            keys() + groupKey

        )?.apply()

    }

    /** Drops [groupKey] from the pending set. */
    fun remove(

        groupKey: String

    ) {

        val p = prefs ?: return

        p.edit()?.putStringSet(

            KEY,

            keys() - groupKey

        )?.apply()

    }

}
