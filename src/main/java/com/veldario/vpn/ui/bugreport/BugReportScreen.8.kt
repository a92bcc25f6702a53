package com.veldario.vpn.ui.bugreport

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import com.veldario.vpn.ui.copy.AppLanguage
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxColors
import com.veldario.vpn.ui.design.HxIcons
import com.veldario.vpn.ui.design.HxListRow
import com.veldario.vpn.ui.design.HxShapes
import com.veldario.vpn.ui.design.HxSpace
import com.veldario.vpn.ui.design.HxSwitchVisual
import com.veldario.vpn.ui.design.addImage
import com.veldario.vpn.ui.design.hxSwitchState
import com.veldario.vpn.ui.settings.RowDivider
import com.veldario.vpn.ui.settings.revealEnter
import com.veldario.vpn.ui.settings.revealExit

// Diagnostics card body: a full-width switch row for attaching diagnostics,
// followed by the details that are revealed while the switch is on.
@Composable
private fun ColumnScope.DiagnosticsCardContent(
    state: BugReportUiState,
    actions: BugReportActions,
    lang: AppLanguage,
    colors: HxColors,
) {
    // Clip comes before toggleable so the press ripple follows the control shape, and padding
    // comes after so the vertical padding is part of the tap area. The whole row toggles, and
    // Role.Switch makes accessibility services announce it as one switch.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(HxShapes.control)
                .toggleable(
                    value = state.attachDiagnostics,
                    onValueChange = actions.onAttachDiagnostics,
                    role = Role.Switch,
                ).hxSwitchState(state.attachDiagnostics, lang)
                .testTag("bug_attach")
                .padding(vertical = HxSpace.xs),
        horizontalArrangement = Arrangement.spacedBy(HxSpace.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight makes the text take the leftover width, pushing the switch visual to the
        // row's end.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text(BugReportCopy.attachTitle),
                color = colors.textStrong,
                style = Hx.type.bodyStrong,
            )
            // The caption changes with the switch, so it always describes the current choice.
            Text(
                text(
                    if (state.attachDiagnostics) {
                        BugReportCopy.attachOn
                    } else {
                        BugReportCopy.attachOff
                    },
                ),
                color = colors.textFaint,
                style = Hx.type.caption,
            )
        }
        // Visual only; the row itself handles the toggle.
        HxSwitchVisual(state.attachDiagnostics)
    }

    // The reveal is driven by the same flag as the switch, so the details leave composition once
    // the exit animation ends after switching off.
    AnimatedVisibility(
        visible = state.attachDiagnostics,
        enter = revealEnter(),
        exit = revealExit(),
    ) {
        DiagnosticsCardReveal(state = state, colors = colors)
    }
}

// Screenshot rows: window capture is offered first when available, the
// image picker is always shown.
@Composable
private fun ColumnScope.ScreenshotPickerRows(
    state: BugReportUiState,
    actions: BugReportActions,
) {
    // The divider lives inside this branch, so the picker row never gets a divider above it when
    // it stands alone.
    if (state.windowCaptureAvailable) {
        HxListRow(
            title = text(BugReportCopy.screenshotCapture),
            subtitle = text(BugReportCopy.screenshotCaptureSub),
            leadingIcon = HxIcons.gallery,
            onClick = actions.onCaptureWindow,
            testTag = "bug_capture_window",
        )
        RowDivider()
    }
    HxListRow(
        title = text(BugReportCopy.screenshotPick),
        subtitle = text(BugReportCopy.screenshotPickSub),
        leadingIcon = HxIcons.addImage,
        onClick = actions.onPickImage,
        testTag = "bug_pick_image",
    )
}
