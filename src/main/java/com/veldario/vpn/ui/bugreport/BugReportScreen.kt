package com.veldario.vpn.ui.bugreport

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import com.veldario.vpn.core.bugreport.BugCategory
import com.veldario.vpn.ui.components.NetStatusBanner
import com.veldario.vpn.ui.copy.AppCopy
import com.veldario.vpn.ui.copy.Copy
import com.veldario.vpn.ui.copy.getCurrentLanguage
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxCard
import com.veldario.vpn.ui.design.HxIcons
import com.veldario.vpn.ui.design.HxScreen
import com.veldario.vpn.ui.design.HxSpace
import com.veldario.vpn.ui.design.more
import com.veldario.vpn.ui.settings.EntranceClock
import com.veldario.vpn.ui.settings.SettingsSection
import com.veldario.vpn.ui.settings.rememberEntranceClock

/**
 * With no else branch, a new BugCategory will not compile until it gets a label here.
 */
val BugCategory.label: Copy
    get() = when (this) {
        BugCategory.CantConnect -> BugReportCopy.catCantConnect
        BugCategory.Slow -> BugReportCopy.catSlow
        BugCategory.Disconnects -> BugReportCopy.catDisconnects
        BugCategory.AppCrash -> BugReportCopy.catAppCrash
        BugCategory.Update -> BugReportCopy.catUpdate
        BugCategory.Payment -> BugReportCopy.catPayment
        BugCategory.Account -> BugReportCopy.catAccount
        BugCategory.Other -> BugReportCopy.catOther
    }

/**
 * Like label, this has no else branch, so each new category needs an icon before it compiles.
 */
val BugCategory.icon: ImageVector
    get() = when (this) {
        BugCategory.CantConnect -> HxIcons.offline
        BugCategory.Slow -> HxIcons.speed
        BugCategory.Disconnects -> HxIcons.refresh
        BugCategory.AppCrash -> HxIcons.bug
        BugCategory.Update -> HxIcons.update
        BugCategory.Payment -> HxIcons.report
        BugCategory.Account -> HxIcons.account
        BugCategory.Other -> HxIcons.more
    }

// ── Screen ──────────────────────────────────────────────────────────────────

@Composable
fun BugReportScreen(
    state: BugReportUiState,
    actions: BugReportActions,
    modifier: Modifier = Modifier,
) {
    // Remembered once per screen and passed into the form, so every section reads the same clock.
    val clock = rememberEntranceClock()
    val send = state.send
    // Only Sent and Queued replace the form; every other send state keeps the form on screen.
    val face = when (send) {
        is BugSendState.Sent -> Face.Sent
        is BugSendState.Queued -> Face.Queued
        else -> Face.Form
    }
    val policy = Hx.motion
    HxScreen(
        title = BugReportCopy.title.text(),
        titleTestTag = "screen_report_bug",
        modifier = modifier.imePadding(),
        onBack = actions.onBack,
        backContentDescription = AppCopy.back.text(),
    ) {
        bugReportScreenContent(face, policy, state, actions, clock, this)
    }
}

// ── Form ────────────────────────────────────────────────────────────────────

@Composable
private fun Form(
    state: BugReportUiState,
    actions: BugReportActions,
    clock: EntranceClock,
) {
    val hx = Hx.colors
    NetStatusBanner(Modifier, false, "bug_report_net_status")

    Text(BugReportCopy.intro.text(), color = hx.textMuted, style = Hx.type.body)

    // All five sections share one clock, with index running 0 to 4 in display order; keep that
    // order when adding or moving a section.
    SettingsSection(
        title = BugReportCopy.categoryTitle.text(),
        clock = clock,
        index = 0,
    ) {
        formSectionBody0(state, actions, this)
    }

    SettingsSection(
        title = null,
        clock = clock,
        index = 1,
    ) {
        formSectionBody1(state, actions, hx, this)
    }

    SettingsSection(
        title = null,
        clock = clock,
        index = 2,
    ) {
        formSectionBody2(state, actions, this)
    }

    SettingsSection(
        title = BugReportCopy.screenshotTitle.text(),
        clock = clock,
        index = 3,
    ) {
        formSectionBody3(state, actions, this)
    }

    SettingsSection(
        title = null,
        clock = clock,
        index = 4,
    ) {
        formSectionBody4(state, actions, hx, this)
    }
}

// ── Category chips ──────────────────────────────────────────────────────────

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun CategoryChips(
    selected: BugCategory?,
    onSelect: (BugCategory) -> Unit,
) {
    // FlowRow wraps chips onto new rows when they overflow the width, with sm gaps between chips
    // and xs gaps between rows.
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(HxSpace.sm),
        verticalArrangement = Arrangement.spacedBy(HxSpace.xs),
    ) {
        categoryChipsFlowContent(selected, onSelect, this)
    }
}

// ── Diagnostics ─────────────────────────────────────────────────────────────

@Composable
private fun DiagnosticsCard(
    state: BugReportUiState,
    actions: BugReportActions,
) {
    val hx = Hx.colors
    // The language is read here in composition and passed down, so the card content does not look
    // it up itself.
    val lang = getCurrentLanguage()
    HxCard(modifier = Modifier.fillMaxWidth(), testTag = "bug_context") {
        diagnosticsCardContent(state, actions, lang, hx, this)
    }
}
