package com.veldario.vpn.ui.account

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap

/**
 * Transient UI state for the account area's overview: [removing] by group key, [hidden] by card
 * id, [refreshing]/[refreshedAt] by group key, [refreshingAll] global.
 */
@Stable
class AccountAreaState : AutoCloseable {
    /** Card ids hidden from the grid while a removal is pending. */
    val hidden: SnapshotStateList<String> = mutableStateListOf()

    /** Group keys whose removal is in flight. */
    val removing: MutableSet<String> = mutableSetOf()

    /** groupKey → refresh start time. */
    val refreshing: SnapshotStateMap<String, Long> = mutableStateMapOf()

    /** True while every group is being refreshed. */
    var refreshingAll: Boolean by mutableStateOf(false)

    /** groupKey → refresh completion time. */
    val refreshedAt: SnapshotStateMap<String, Long> = mutableStateMapOf()

    /**
     * close() leaves every collection as it is. Callers that want the overview reset must clear
     * hidden, removing, refreshing and refreshedAt themselves.
     */
    override fun close() {
        // Nothing to release.
    }

    companion object {
        const val KEY = "veldario.account.area"
    }
}
