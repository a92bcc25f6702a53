package com.veldario.vpn.platform

/**
 * Stack of currently-registered [BackHandler]s. The top-most enabled handler wins
 * when [dispatch] is called.
 *
 * Registrations nest like a stack — when a child composable is removed, its handler
 * is deregistered and the parent's handler becomes active again.
 */
class BackDispatcher {

    private class Entry(var enabled: Boolean, val onBack: () -> Unit)

    /**
     * Kept in registration order, so the last enabled entry is the top-most handler.
     */
    private val entries = ArrayList<Entry>()

    internal fun add(entry: Any) {
        synchronized(entries) { entries.add(entry as Entry) }
    }

    @Suppress("UNCHECKED_CAST")
    internal fun remove(entry: Any) {
        // Entry does not override equals, so only this exact instance is removed.
        synchronized(entries) { (entries as MutableCollection<Any>).remove(entry) }
    }

    internal fun newEntry(onBack: () -> Unit): Any = Entry(true, onBack)

    internal fun setEnabled(entry: Any, enabled: Boolean) {
        (entry as Entry).enabled = enabled
    }

    /** Returns `true` if a handler consumed the event, `false` if no enabled handler exists. */
    fun dispatch(): Boolean {
        // The handler runs after the lock is released, so it can register or remove entries
        // without the list changing during the search.
        val top = synchronized(entries) { entries.lastOrNull { it.enabled } } ?: return false
        top.onBack()
        return true
    }

    val hasEnabledHandler: Boolean
        get() = synchronized(entries) { entries.any { it.enabled } }
}
