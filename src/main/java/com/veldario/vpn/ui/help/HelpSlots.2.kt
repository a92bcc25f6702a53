package com.veldario.vpn.ui.help

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.veldario.vpn.core.supportinbox.StoredThread
import com.veldario.vpn.core.supportinbox.SupportInbox
import com.veldario.vpn.platform.FilePicker
import com.veldario.vpn.platform.LocalContext
import com.veldario.vpn.ui.bugreport.openBugReport
import com.veldario.vpn.ui.settings.SAFE_REPORT_LABEL
import com.veldario.vpn.ui.settings.copyPlainText
import com.veldario.vpn.ui.settings.safeSupportReport
import com.veldario.vpn.ui.shell.AppDestination
import com.veldario.vpn.ui.shell.AppEvent
import com.veldario.vpn.ui.shell.VeldarioAppViewModel
import com.veldario.vpn.ui.shell.RenewHandoff
import com.veldario.vpn.ui.shell.ShellNavigator
import com.veldario.vpn.ui.shell.SiteRulesSettings
import com.veldario.vpn.ui.shell.getSiteRulesSettings
import kotlinx.coroutines.launch

@Composable
private fun HelpRoute(vm: VeldarioAppViewModel, nav: ShellNavigator, mode: HelpMode) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The draft is created once per view model, so edits survive recomposition.
    val draft = androidx.compose.runtime.remember(vm) { vm.helpDraft() }
    // Holds the copy time rather than a Boolean, so every copy changes the effect key and restarts
    // the clear timer; 0 means nothing copied.
    val copied = androidx.compose.runtime.remember { mutableLongStateOf(0L) }
    // Clears the "copied" marker a moment after the report was copied.
    androidx.compose.runtime.LaunchedEffect(copied.longValue) {
        // Resetting to 0 relaunches this effect once more, and this guard stops that run from
        // waiting again.
        if (copied.longValue > 0L) {
            kotlinx.coroutines.delay(1_200)
            copied.longValue = 0L
        }
    }
    androidx.compose.runtime.LaunchedEffect(mode) {
        // Report mode preselects Connection only when no category is chosen yet, so an earlier
        // pick is kept.
        if (mode == HelpMode.Report && draft.category == null) {
            draft.category = HelpCategory.Connection
        }
    }

    val network = androidx.compose.runtime.remember(context) { operatorName(context) }
    val services = vm.ticketServices()
    // Tickets go through a ticket channel only when at least one service is offered.
    val ticketChannel = services.isNotEmpty()
    val inbox = SupportInbox.state.collectAsState()

    val siteRulesFlow = remember(vm) { vm.getSiteRulesSettings() }
    // Until the flow emits, the copied report is built with site rules OFF.
    val siteRules = siteRulesFlow.collectAsState(initial = SiteRulesSettings.OFF)
    // The inbox entry stays null, and so hidden, until at least one thread is stored; it shows
    // unread if any thread is unread.
    val state = vm.helpUiState(
        mode = mode,
        draft = draft,
        services = services,
        operator = network,
        copied = copied.longValue > 0L,
    ).let { ui ->
        ui.copy(
            entry = inbox.value.threads
                .takeIf { it.isNotEmpty() }
                ?.let { threads -> SupportInboxEntry(unreadTickets = threads.any(StoredThread::unread)) },
        )
    }
    HelpScreen(
        state = state,
        actions = HelpActions(
            back = nav::back,
            setFlag = { draft.onDraftFlag(it) },
            selectCategory = { draft.onDraftCategory(it) },
            text1 = { draft.onDraftText1(it) },
            text2 = { draft.onDraftText2(it) },
            text3 = { draft.onDraftText3(it) },
            attach = {
                FilePicker.pickImage(HelpCopy.screenshotPickTitle.resolve(vm.language))?.let { image ->
                    scope.launch { attachScreenshot(vm, context, draft, image) }
                }
            },
            removeScreenshot = { draft.screenshot = null
                draft.screenshotPreview = null },
            submit = {
                vm.sendHelp(context, draft, ticketChannel, services, network)
            },
            retry = { draft.send = HelpSendState.Idle },
            setText3 = { onNavText(nav, it) },
            openSupport = { nav.go(AppDestination.Support) },
            copyLinkRef = {
                copyPlainText(context, SAFE_REPORT_LABEL, vm.safeSupportReport(siteRules.value))
                copied.longValue = System.currentTimeMillis()
            },
            openTelegram = {
                RenewHandoff.telegramUri(null)?.let { url ->
                    vm.emit(AppEvent.OpenUri(url, RenewHandoff.httpsUri(null)))
                }
            },
            openTutorial = { vm.openTutorial() },
            openBugReport = { vm.openBugReport(nav) },
            openSupportInbox = { nav.go(AppDestination.SupportInbox) },
        ),
    )
}

/** Shows the page for the support ticket with the given id. */
@Composable
internal fun TicketSlot(vm: VeldarioAppViewModel, nav: ShellNavigator, ticketId: String) {
    TicketRoute(vm, nav, ticketId)
}
