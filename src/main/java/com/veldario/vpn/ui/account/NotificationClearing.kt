package com.veldario.vpn.ui.account

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarResult
import androidx.lifecycle.viewModelScope
import com.veldario.vpn.core.model.VeldarioNotification
import com.veldario.vpn.ui.copy.AppLanguage
import com.veldario.vpn.ui.shell.VeldarioAppViewModel
import kotlinx.coroutines.launch

/**
 * Merges [restored] back into [current], ordering the result by each item's
 * position in [before]; items not found in [before] sort first.
 */
fun restoreInOrder(
    before: List<VeldarioNotification>,
    current: List<VeldarioNotification>,
    restored: List<VeldarioNotification>,
): List<VeldarioNotification> {
    // Example: before [a,b,c], current [a,c], restored [b] sorts by positions 0,2,1 into [a,b,c].
    val position = before.withIndex().associate { it.value.id to it.index }
    val currentIds = current.map { it.id }.toSet()
    // Restored items already back in current are skipped, so no id appears twice.
    return (current + restored.filterNot { it.id in currentIds })
        .sortedWith(compareBy<VeldarioNotification> { position[it.id] ?: -1 })
}

/**
 * Clears [notificationIds] from the account immediately (optimistic), then
 * offers an undo snackbar. If the user taps Undo, the restore is sent; if
 * the snackbar simply expires (timeout/dismissed), the clear stays applied.
 */
fun VeldarioAppViewModel.clearNotificationsWithUndo(notificationIds: List<String>, language: AppLanguage) {
    // Blank and repeated ids are dropped before any state changes.
    val ids = notificationIds.map(String::trim).filter { it.isNotEmpty() }.distinct()
    if (ids.isEmpty()) return
    val before = dashboard?.notifications.orEmpty()
    val removed = before.filter { it.id in ids }
    // Ids absent from the dashboard send no request and show no snackbar.
    if (removed.isEmpty()) return
    setDashboardNotifications { dash -> dash.copy(notifications = dash.notifications.filterNot { it.id in ids }) }
    viewModelScope.launch {
        // A failed clear puts the removed notifications back and offers no undo.
        if (runCatching { repository.clearNotifications(ids, true) }.isFailure) {
            setDashboardNotifications { it.copy(notifications = restoreInOrder(before, it.notifications, removed)) }
            return@launch
        }
        val label = if (removed.size == 1) NotificationCopy.clearedOne else NotificationCopy.clearedAll
        val result = snackbarHostState.showSnackbar(
            message = label.resolve(language),
            actionLabel = AccountCopy.undo.resolve(language),
            duration = SnackbarDuration.Short,
        )
        if (result == SnackbarResult.ActionPerformed) {
            runCatching { repository.clearNotifications(ids, false) }
            // Merges into the latest list, keeping notifications that arrived meanwhile.
            setDashboardNotifications { it.copy(notifications = restoreInOrder(before, it.notifications, removed)) }
        }
    }
}
