package com.veldario.vpn.ui.shell

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.veldario.vpn.core.model.VpnProfile

// ── Best Location borrowed route ─────────────────────────────────────────
//
// Holds a Best Location borrow: the profile shown to the user and the profile
// actually used. [session] is bumped on every start and clear, so pending work
// can tell whether a later start/clear superseded it.
@Stable
internal class BorrowedRoute : AutoCloseable {
    /** The profile shown to the user; null when nothing is borrowed. */
    var shown by mutableStateOf<VpnProfile?>(null)
        private set

    /** The profile actually used. Can be swapped without changing [shown]. */
    var choice by mutableStateOf<VpnProfile?>(null)
        private set

    /** Bumped on every start and every clear. */
    var session: Long = 0L
        private set

    fun start(shown: VpnProfile, choice: VpnProfile) {
        this.shown = shown
        this.choice = choice
        // Bumped after both fields are set; each start supersedes earlier work even with identical
        // profiles.
        session += 1
    }

    /**
     * Does not bump session, so pending work from the current start stays valid.
     */
    fun rechoose(choice: VpnProfile) {
        this.choice = choice
    }

    /** Drops the borrow; bumps [session] only if there was one. */
    fun clear() {
        // Clearing an empty route leaves session unchanged, so repeated clears do not supersede
        // pending work.
        if (shown == null && choice == null) return
        shown = null
        choice = null
        session += 1
    }

    /**
     * Nothing to release; closing leaves the borrow and session as they are.
     */
    override fun close() {}

    companion object {
        const val KEY = "veldario.selection.borrowed"
    }
}
