package com.veldario.vpn.ui.account

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import com.veldario.vpn.ui.copy.getCurrentLanguage
import com.veldario.vpn.ui.shell.VeldarioAppViewModel
import com.veldario.vpn.ui.shell.ShellNavigator
import com.veldario.vpn.ui.shell.markNotificationsRead
import com.veldario.vpn.ui.shell.reportAppEvent

@Composable
fun NotificationsSlot(vm: VeldarioAppViewModel, nav: ShellNavigator) {
    val lang = getCurrentLanguage()
    val items = notificationItems(vm, lang)

    // Аналитика: импрессии для app_broadcast уведомлений.
    val broadcastIds = vm.uiState?.notifications
        ?.filter { it.kind == "app_broadcast" }
        ?.map { it.id }
        ?: emptyList()
    // Keyed on the list's contents, so every id is reported again whenever a broadcast
    // notification is added or removed.
    LaunchedEffect(broadcastIds) {
        broadcastIds.forEach {
            reportAppEvent(vm, entityType = "notification", entityId = it, eventType = "impression")
        }
    }

    val onBack = remember(nav) { nav::back }
    val onItemClick: (String) -> Unit = remember(nav) { { id -> openNotification(nav, id) } }
    // Keyed on items so the callback marks the current unread ids, not those from an earlier
    // composition.
    val onMarkAllRead: () -> Unit = remember(vm, items) {
        {
            markNotificationsRead(vm, items.filter { !it.read }.map { it.id })
        }
    }
    val onClearAll: () -> Unit = remember(vm, items, lang) {
        { clearNotificationsWithUndo(vm, items.map { it.id }, lang) }
    }

    val actions = NotificationsActions(
        onBack = onBack,
        onItemClick = onItemClick,
        onMarkAllRead = onMarkAllRead,
        onClearAll = onClearAll,
    )
    // Loading shows only while neither state nor an error has arrived.
    NotificationsScreen(
        items = items,
        actions = actions,
        loading = vm.uiState == null && vm.dashboardError == null,
    )
}
