package com.veldario.vpn.ui.bugreport

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardCapitalization
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxColors
import com.veldario.vpn.ui.design.HxIcons
import com.veldario.vpn.ui.design.HxSize
import com.veldario.vpn.ui.design.HxSpace
import com.veldario.vpn.ui.design.HxTextField
import com.veldario.vpn.ui.settings.revealEnter
import com.veldario.vpn.ui.settings.revealExit

/**
 * Message field plus a scrub notice; both read only from state, and every edit goes through
 * actions.onMessage.
 */
@Composable
private fun ColumnScope.messageSection(
    state: BugReportUiState,
    actions: BugReportActions,
    colors: HxColors,
) {
    HxTextField(
        value = state.message,
        onValueChange = actions.onMessage,
        label = BugReportCopy.messageLabel.text(),
        placeholder = BugReportCopy.messagePlaceholder.text(),
        supportingText = if (state.messageTooLong) {
            BugReportCopy.messageTooLong.text()
        } else {
            BugReportCopy.messageHelper.text()
        },
        singleLine = false,
        minLines = 4,
        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
        testTag = "bug_message",
    )
    // Notice shown once the message has been scrubbed.
    AnimatedVisibility(
        visible = state.messageScrubbed,
        enter = revealEnter(),
        exit = revealExit(),
    ) {
        // The tag sits on the Row inside AnimatedVisibility, so tests find it only while the
        // notice is visible or animating out.
        Row(
            modifier = Modifier
                .padding(horizontal = HxSpace.xs)
                .testTag("bug_message_scrubbed"),
            horizontalArrangement = Arrangement.spacedBy(HxSpace.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Decorative icon: a null description leaves the Text beside it as the only thing
            // accessibility services announce.
            Icon(
                imageVector = HxIcons.lock,
                contentDescription = null,
                modifier = Modifier.size(HxSize.iconSmall),
                tint = colors.caution,
            )
            Text(
                text = BugReportCopy.messageScrubbed.text(),
                style = Hx.type.caption,
                color = colors.textMuted,
            )
        }
    }
}

@Composable
private fun ColumnScope.diagnosticsSection(state: BugReportUiState, actions: BugReportActions) {
    DiagnosticsCard(state, actions)
}

@Composable
private fun ColumnScope.screenshotSection(state: BugReportUiState, actions: BugReportActions) {
    ScreenshotPicker(state, actions)
}
