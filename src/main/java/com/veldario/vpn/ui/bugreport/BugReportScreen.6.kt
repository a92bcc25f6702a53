package com.veldario.vpn.ui.bugreport

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import com.veldario.vpn.core.bugreport.BugCategory
import com.veldario.vpn.core.network.V22Features
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxButton
import com.veldario.vpn.ui.design.HxChip
import com.veldario.vpn.ui.design.HxColors
import com.veldario.vpn.ui.design.HxIcons
import com.veldario.vpn.ui.design.HxNotice
import com.veldario.vpn.ui.design.HxSize
import com.veldario.vpn.ui.design.HxSpace
import com.veldario.vpn.ui.design.HxTone
import com.veldario.vpn.ui.settings.revealEnter
import com.veldario.vpn.ui.settings.revealExit

/**
 * Settings-section content of the report form: the "send failed" notice, the send / retry
 * primary, the offline queued line and the signed-out note, all driven by [BugReportUiState].
 */
@Composable
private fun ColumnScope.FormSettingsSectionContent(
    state: BugReportUiState,
    actions: BugReportActions,
    colors: HxColors,
) {
    // The notice is shown only in Failed, so it animates out once a retry moves the state to
    // Sending.
    AnimatedVisibility(
        visible = state.send == BugSendState.Failed,
        enter = revealEnter(),
        exit = revealExit(),
    ) {
      // Failure state; the button below switches to a retry label.
      HxNotice(
        tone = HxTone.Caution,
        text = text(BugReportCopy.SendFailed),
        icon = HxIcons.warning,
      )
    }

    // The same onSend handles both send and retry. Only the label depends on Failed. Enabling
    // comes from canSend alone, and the spinner shows only while Sending.
    HxButton(
      text =
          text(if (state.send == BugSendState.Failed) BugReportCopy.Retry else BugReportCopy.Send),
      onClick = actions.onSend,
      modifier = Modifier.fillMaxWidth(),
      icon = HxIcons.send,
      enabled = state.canSend,
      loading = state.send == BugSendState.Sending,
      testTag = "bug_send",
    )

    // Offline path: the report is queued for later.
    if (!state.online) {
      // spacedBy with CenterHorizontally centres the icon and caption as one group.
      Row(
        modifier = Modifier.fillMaxWidth().padding(top = HxSpace.xs),
        horizontalArrangement = Arrangement.spacedBy(HxSpace.sm, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        // The null content description leaves the icon decorative; the caption beside it carries
        // the meaning.
        Icon(
            HxIcons.offline,
            null,
            Modifier.size(HxSize.iconSmall),
            colors.Caution,
        )
        Text(
            text = text(BugReportCopy.QueuedSub),
            color = colors.TextMuted,
            style = Hx.type.caption,
        )
      }
    }

    // This is independent of the offline line, so both can show at once.
    if (!state.signedIn) {
      Text(
          text = text(BugReportCopy.SignedOutNote),
          modifier = Modifier.fillMaxWidth().padding(top = HxSpace.xs).testTag("bug_signed_out"),
          color = colors.TextFaint,
          textAlign = TextAlign.Center,
          style = Hx.type.caption,
      )
    }
}

/** Chip row content of the category taxonomy. */
@Composable
private fun FlowRowScope.CategoryChipsContent(
    selected: BugCategory,
    onSelect: (BugCategory) -> Unit,
) {
    // Payment is only offered when the renew center is on, unless it is already selected.
    val availableCategories = BugCategory.entries
      .filter { it != BugCategory.Payment || it == selected || V22Features.current.renewCenter }

    // Each onClick lambda is remembered per category and onSelect, so chips get the same instance
    // across recompositions. A changed onSelect still yields a new lambda. A selected Payment
    // stays listed even when renewCenter is off, so the current selection always has a chip.
    availableCategories.forEach { category ->
        HxChip(
            label = text(category.label),
            selected = category == selected,
            onClick = remember(onSelect, category) { { onSelect(category) } },
            icon = category.icon,
            testTag = BugReportTags.category(category),
        )
    }
}
