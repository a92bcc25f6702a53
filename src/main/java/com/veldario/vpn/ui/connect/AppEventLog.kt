package com.veldario.vpn.ui.connect

import com.veldario.vpn.ui.shell.VeldarioAppViewModel
import java.util.WeakHashMap

/**
 * In-memory record of which one-time event keys have already fired for each
 * view model. View models are held weakly, so entries go away with them.
 */
internal object AppEventLog {

    private val sent = WeakHashMap<VeldarioAppViewModel, MutableSet<String>>()

    /** True the first time [key] fires for [vm]; false after. Synchronized on the shared map. */
    fun firstTime(vm: VeldarioAppViewModel, key: String): Boolean = synchronized(sent) {
        // getOrPut creates an empty set the first time vm is seen; add returns false when the key
        // is already in it.
        sent.getOrPut(vm) { mutableSetOf() }.add(key)
    }
}
