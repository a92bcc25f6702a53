/*
 * Renders the bug report flow from a BugReportUiState and sends every user action out through
 * BugReportActions callbacks. BugReportScreen turns state.send into a Face (Sent, Queued, or Form
 * for anything else), and bugReportContent animates between the form and the two result cards. The
 * form stacks five SettingsSection blocks, indexed 0 to 4 and sharing one entrance clock, each
 * delegating to a small content function that reads the same state object. Apart from that clock
 * and the remembered chip click lambdas, these composables keep no state of their own: a change
 * only shows once the caller passes in a new state. Two extension properties map each BugCategory
 * to the label and icon used by the category chips.
 */
package com.veldario.vpn.ui.bugreport

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import com.veldario.vpn.brand.AppBrand
import com.veldario.vpn.core.bugreport.BugCategory
import com.veldario.vpn.core.network.V22Features
import com.veldario.vpn.ui.components.NetStatusBanner
import com.veldario.vpn.ui.copy.AppCopy
import com.veldario.vpn.ui.copy.AppLanguage
import com.veldario.vpn.ui.copy.Copy
import com.veldario.vpn.ui.copy.HxFormat
import com.veldario.vpn.ui.copy.currentLanguage
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxButton
import com.veldario.vpn.ui.design.HxButtonSize
import com.veldario.vpn.ui.design.HxButtonStyle
import com.veldario.vpn.ui.design.HxCard
import com.veldario.vpn.ui.design.HxChip
import com.veldario.vpn.ui.design.HxColors
import com.veldario.vpn.ui.design.HxIconButton
import com.veldario.vpn.ui.design.HxIconWell
import com.veldario.vpn.ui.design.HxIcons
import com.veldario.vpn.ui.design.HxListRow
import com.veldario.vpn.ui.design.HxRowGroup
import com.veldario.vpn.ui.design.HxScreen
import com.veldario.vpn.ui.design.HxShapes
import com.veldario.vpn.ui.design.HxSize
import com.veldario.vpn.ui.design.HxSpace
import com.veldario.vpn.ui.design.HxStatusPill
import com.veldario.vpn.ui.design.HxSwitchVisual
import com.veldario.vpn.ui.design.HxTextField
import com.veldario.vpn.ui.design.HxTone
import com.veldario.vpn.ui.design.MotionPolicy
import com.veldario.vpn.ui.design.VeldarioMotion
import com.veldario.vpn.ui.design.addImage
import com.veldario.vpn.ui.design.hxSwitchState
import com.veldario.vpn.ui.design.messages
import com.veldario.vpn.ui.design.more
import com.veldario.vpn.ui.settings.EntranceClock
import com.veldario.vpn.ui.settings.RowDivider
import com.veldario.vpn.ui.settings.SettingsSection
import com.veldario.vpn.ui.settings.rememberEntranceClock
import com.veldario.vpn.ui.settings.revealEnter
import com.veldario.vpn.ui.settings.revealExit
import com.veldario.vpn.ui.supportinbox.SupportInboxCopy

/**
 * Chip label for each category. The when is an exhaustive expression over the enum, so adding a
 * BugCategory entry will not compile until it is mapped here and in icon below.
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
 * Chip leading icon for each category, paired one to one with label above. For example,
 * Disconnects shows the refresh icon and Payment the report icon.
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
    // Created once for the screen and handed to every SettingsSection together with that section's
    // own index, so all five form sections share one clock.
    val clock = rememberEntranceClock()
    // Only Sent and Queued leave the form. Any other send state, including Failed and Sending,
    // stays on Face.Form, where the failure banner and the button's loading state show it.
    val face = when (state.send) {
        is BugSendState.Sent -> Face.Sent
        is BugSendState.Queued -> Face.Queued
        else -> Face.Form
    }
    // Read here in composable scope because the transitionSpec lambda in bugReportContent is a
    // plain lambda, not a composable one.
    val policy = Hx.motion
    // imePadding keeps the screen content above the soft keyboard while the message field is being
    // edited.
    HxScreen(
        title = BugReportCopy.title.text(),
        testTag = "screen_report_bug",
        modifier = modifier.imePadding(),
        onBack = actions.onBack,
        backLabel = AppCopy.back.text(),
    ) {
        // The body is drawn in the ColumnScope that HxScreen provides, so the Face switch animates
        // inside the screen's own column.
        bugReportContent(face, policy, state, actions, clock)
    }
}

// ── Form ────────────────────────────────────────────────────────────────────

@Composable
private fun Form(
    state: BugReportUiState,
    actions: BugReportActions,
    clock: EntranceClock?,
) {
    val colors = Hx.colors
    // Network status banner at the top of the form, tagged "bug_report_net_status".
    NetStatusBanner(Modifier, false, "bug_report_net_status")

    Text(BugReportCopy.intro.text(), color = colors.textMuted, style = Hx.type.body)

    // Sections run in index order 0 to 4: category, message, diagnostics, screenshot, then the
    // send controls. Only category and screenshot have titles.
    SettingsSection(
        title = BugReportCopy.categoryTitle.text(),
        clock = clock,
        index = 0,
    ) {
        // The selection may be null before the user picks a chip; CategoryChips then shows every
        // available chip unselected.
        CategoryChips(state.category, actions.onCategory)
    }

    SettingsSection(
        title = null,
        clock = clock,
        index = 1,
    ) {
        messageSection(state, actions, colors)
    }

    SettingsSection(
        title = null,
        clock = clock,
        index = 2,
    ) {
        diagnosticsSection(state, actions)
    }

    SettingsSection(
        title = BugReportCopy.screenshotTitle.text(),
        clock = clock,
        index = 3,
    ) {
        screenshotSection(state, actions)
    }

    // Final untitled section holds the failure banner, the send button and the offline and
    // signed-out notes.
    SettingsSection(
        title = null,
        clock = clock,
        index = 4,
    ) {
        FormSettingsSectionContent(state, actions, colors)
    }
}

// ── Category chips ──────────────────────────────────────────────────────────

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun CategoryChips(
    selected: BugCategory?,
    onSelect: (BugCategory) -> Unit,
) {
    // FlowRow wraps the chips onto extra lines when they don't fit, with sm spacing between chips
    // and xs spacing between lines.
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(HxSpace.sm),
        verticalArrangement = Arrangement.spacedBy(HxSpace.xs),
    ) {
        CategoryChipsContent(selected, onSelect)
    }
}

// ── Diagnostics ─────────────────────────────────────────────────────────────

@Composable
private fun DiagnosticsCard(
    state: BugReportUiState,
    actions: BugReportActions,
) {
    // Colors and the current language are read once and passed down; the language is needed by
    // hxSwitchState on the diagnostics switch row.
    val colors = Hx.colors
    val lang = currentLanguage
    HxCard(modifier = Modifier.fillMaxWidth(), testTag = "bug_context") {
        DiagnosticsCardContent(state, actions, lang, colors)
    }
}

// Screenshot picker: shows the chosen screenshot with its label, size and a
// button to remove it, or a row group to attach one when none is chosen.
@Composable
private fun ScreenshotPicker(
    state: BugReportUiState,
    actions: BugReportActions,
) {
    val colors = Hx.colors
    val lang = currentLanguage
    // A null screenshot means nothing is attached yet.
    val shot = state.screenshot

    // Without an attachment only the attach rows are shown, and the early return skips the
    // attached layout below.
    if (shot == null) {
        HxRowGroup(testTag = "bug_attach_screenshot") {
            ScreenshotPickerRows(state, actions)
        }
        return
    }

    // Attached state — an in-row thumbnail with the source + label + size + a remove button.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.surface2, HxShapes.control)
            .testTag("bug_screenshot")
            .padding(HxSpace.sm),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(HxSpace.md),
    ) {
        val preview = shot.preview
        // When no preview bitmap is available, a gallery icon well takes the thumbnail's place.
        if (preview != null) {
            // Thumbnail is 1.6 times the large button size, cropped so the image fills it, and
            // clipped to the chip shape.
            Image(
                bitmap = preview,
                contentDescription = null,
                modifier = Modifier.size(HxSize.buttonLarge * 1.6f).clip(HxShapes.chip),
                contentScale = ContentScale.Crop,
            )
        } else {
            HxIconWell(icon = HxIcons.gallery)
        }
        Column(modifier = Modifier.weight(1f)) {
            // A window capture shows the localized window label. A picked image shows its own
            // label passed through HxFormat.ltr, kept to one line with an ellipsis.
            Text(
                text = if (shot.fromWindow) text(BugReportCopy.screenshotWindow) else HxFormat.ltr(shot.label),
                style = Hx.type.bodyStrong,
                color = colors.textStrong,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // sizeBytes is widened to Long for HxFormat.dataSize, which formats it for the current
            // language.
            Text(
                HxFormat.dataSize(shot.sizeBytes.toLong(), lang),
                style = Hx.type.caption,
                color = colors.textMuted,
            )
        }
        // Calls onRemoveScreenshot. Once the incoming state's screenshot is null again, the attach
        // rows are shown instead.
        HxIconButton(
            icon = HxIcons.close,
            contentDescription = text(BugReportCopy.screenshotRemove),
            onClick = actions.onRemoveScreenshot,
            tint = colors.textMuted,
            testTag = "bug_remove_screenshot",
        )
    }
}

// Draws one row of the bug report context with an icon, a muted label and a right-aligned value.
@Composable
private fun ContextLine(line: BugContextLine) {
    val colors = Hx.colors
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(HxSpace.sm),
        // Merges the row's children into a single accessibility node.
        modifier = Modifier.semantics(mergeDescendants = true) {},
    ) {
        // The icon is decorative (no contentDescription), so the merged node is read as the label
        // followed by the value.
        Icon(imageVector = line.icon, contentDescription = null, modifier = Modifier.size(HxSize.iconSmall), tint = colors.textFaint)
        Text(text = line.label.text(), style = Hx.type.bodySmall, color = colors.textMuted)
        // The value takes all remaining width through weight(1f) and is end-aligned, so a long
        // value wraps to at most two lines and then ellipsizes instead of squeezing the label.
        Text(
            text = HxFormat.ltr(line.value),
            style = Hx.type.bodySmall,
            color = colors.text,
            textAlign = TextAlign.End,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
    }
}

// -- the cards ----------------------------------------------------------------

@Composable
private fun SentCard(
    sent: BugSendState.Sent,
    refCopied: Boolean,
    actions: BugReportActions,
) {
    // Wraps the sent content in a full-width card tagged "bug_sent"; refCopied only changes the
    // copy button's label and icon.
    HxCard(Modifier.fillMaxWidth(), testTag = "bug_sent") {
        SentCardContent(Hx.colors, sent, actions, refCopied)
    }
}

/**
 * Wraps the queued content in a full-width card tagged "bug_queued".
 */
@Composable
private fun QueuedCard(rateLimited: Boolean) {
    HxCard(Modifier.fillMaxWidth(), testTag = "bug_queued") {
        QueuedCardContent(rateLimited)
    }
}

// -- the body content inside HxScreen -----------------------------------------

@Composable
private fun ColumnScope.bugReportContent(
    face: Face,
    policy: MotionPolicy,
    state: BugReportUiState,
    actions: BugReportActions,
    clock: EntranceClock?,
) {
    // Swaps between the form and the sent/queued cards with the motion policy's status transition.
    AnimatedContent(
        targetState = face,
        transitionSpec = { VeldarioMotion.statusSwap(policy) },
        label = "bugReportFace",
    ) { shown ->
        Column(
            verticalArrangement = Arrangement.spacedBy(HxSpace.stack),
            horizontalAlignment = Alignment.Start,
        ) {
            // Branches on shown, the animation's own target, not on face, so content leaving the
            // screen keeps rendering its own face until the transition ends.
            when (shown) {
                Face.Form -> Form(state, actions, clock)
                // state.send may already be something else while the Sent face animates out, for
                // example after onAnother. It then falls back to Sent(null, null), which shows no
                // ticket reference and no conversation button.
                Face.Sent -> SentCard(
                    sent = (state.send as? BugSendState.Sent) ?: BugSendState.Sent(null, null),
                    refCopied = state.refCopied,
                    actions = actions,
                )
                // The same fallback for the queued card: if state.send is no longer Queued,
                // rateLimited is treated as false and the queued subtitle is shown.
                Face.Queued -> QueuedCard(
                    rateLimited = (state.send as? BugSendState.Queued)?.rateLimited ?: false,
                )
            }
        }
    }
}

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
    // The banner is only revealed while state.send equals BugSendState.Failed and hides with the
    // reveal exit once the state moves on.
    AnimatedVisibility(
        visible = state.send == BugSendState.Failed,
        enter = revealEnter(),
        exit = revealExit(),
    ) {
      // Failure state; the button below switches to a retry label.
      ComposableSingletonsBugReportScreen.failedBanner(this)
    }

    // One button serves both cases: after a failure the label reads retry, but onClick is still
    // onSend. It is disabled unless canSend and shows loading only while the state is Sending.
    HxButton(
      text =
          text(if (state.send == BugSendState.Failed) BugReportCopy.retry else BugReportCopy.send),
      onClick = actions.onSend,
      modifier = Modifier.fillMaxWidth(),
      leadingIcon = HxIcons.send,
      enabled = state.canSend,
      loading = state.send == BugSendState.Sending,
      testTag = "bug_send",
    )

    // Offline path: the report is queued for later.
    if (!state.online) {
      // Centered row with a caution-tinted offline icon next to the queued subtitle, shown only
      // while offline.
      Row(
        modifier = Modifier.fillMaxWidth().padding(top = HxSpace.xs),
        horizontalArrangement = Arrangement.spacedBy(HxSpace.sm, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        Icon(
            HxIcons.offline,
            null,
            Modifier.size(HxSize.iconSmall),
            colors.caution,
        )
        Text(
            text = text(BugReportCopy.queuedSub),
            color = colors.textMuted,
            style = Hx.type.caption,
        )
      }
    }

    // When the user is not signed in, a centered faint caption below the button shows the
    // signed-out note.
    if (!state.signedIn) {
      Text(
          text = text(BugReportCopy.signedOutNote),
          modifier = Modifier.fillMaxWidth().padding(top = HxSpace.xs).testTag("bug_signed_out"),
          color = colors.textFaint,
          textAlign = TextAlign.Center,
          style = Hx.type.caption,
      )
    }
}

/** Chip row content of the category taxonomy. */
@Composable
private fun FlowRowScope.CategoryChipsContent(
    selected: BugCategory?,
    onSelect: (BugCategory) -> Unit,
) {
    // Payment is only offered when the renew center is on, unless it is already selected.
    val availableCategories = BugCategory.entries
      .filter { it != BugCategory.Payment || it == selected || V22Features.current.renewCenter }

    // There are eight categories. For example, with renewCenter off and nothing selected, seven
    // chips are shown. The remember keys keep each chip's click lambda stable across
    // recompositions and rebuild it only when onSelect or the category changes.
    availableCategories.forEach { category ->
        HxChip(
            label = text(category.label),
            selected = category == selected,
            onClick = remember(onSelect, category) { { onSelect(category) } },
            leadingIcon = category.icon,
            testTag = BugReportTags.category(category),
        )
    }
}

@Composable
private fun ColumnScope.messageSection(
    state: BugReportUiState,
    actions: BugReportActions,
    colors: HxColors,
) {
    // Multi-line field of at least four lines with sentence capitalization. The error text appears
    // only while messageTooLong, and the helper text is always passed.
    HxTextField(
        value = state.message,
        onValueChange = actions.onMessage,
        label = BugReportCopy.messageLabel.text(),
        placeholder = BugReportCopy.messagePlaceholder.text(),
        error = if (state.messageTooLong) BugReportCopy.messageTooLong.text() else null,
        helper = BugReportCopy.messageHelper.text(),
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
        // Caution-tinted lock icon next to the scrubbed notice, tagged so it can be found while it
        // is visible.
        Row(
            modifier = Modifier
                .padding(horizontal = HxSpace.xs)
                .testTag("bug_message_scrubbed"),
            horizontalArrangement = Arrangement.spacedBy(HxSpace.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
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
    // Puts the diagnostics card in the message section's column scope so the sections stay
    // parallel.
    DiagnosticsCard(state, actions)
}

@Composable
private fun ColumnScope.screenshotSection(state: BugReportUiState, actions: BugReportActions) {
    // Same wrapper pattern for the screenshot picker.
    ScreenshotPicker(state, actions)
}

// Expanded diagnostics content: connection state pill followed by one row per context line.
@Composable
private fun AnimatedVisibilityScope.DiagnosticsCardReveal(
    state: BugReportUiState,
    colors: HxColors,
) {
    // Top padding separates the revealed details from the switch row above.
    Column(
        modifier = Modifier.padding(top = HxSpace.md),
        verticalArrangement = Arrangement.spacedBy(HxSpace.sm),
    ) {
        // The connection state label takes the remaining width so the status pill sits at the end.
        Row(
            horizontalArrangement = Arrangement.spacedBy(HxSpace.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = text(BugReportCopy.contextState),
                style = Hx.type.bodySmall,
                color = colors.textMuted,
                modifier = Modifier.weight(1f),
            )
            // Pill text and tone both come from state, so the pill's wording and color follow the
            // current connection.
            HxStatusPill(
                text = text(state.connectionWord),
                tone = state.connectionTone,
            )
        }
        // One ContextLine per entry in order. An empty context list leaves only the connection
        // state row.
        state.context.forEach { line ->
            ContextLine(line = line)
        }
    }
}

// Diagnostics card body: a full-width switch row for attaching diagnostics,
// followed by the details that are revealed while the switch is on.
@Composable
private fun ColumnScope.DiagnosticsCardContent(
    state: BugReportUiState,
    actions: BugReportActions,
    lang: AppLanguage,
    colors: HxColors,
) {
    // The whole row is the toggle target with the Switch role. clip comes before toggleable so the
    // press indication stays inside the control shape, and padding comes after so the padded area
    // is also clickable.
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
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text(BugReportCopy.attachTitle),
                color = colors.textStrong,
                style = Hx.type.bodyStrong,
            )
            // The subtitle follows the switch, showing attachOn while diagnostics are attached and
            // attachOff otherwise.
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

    // The details exist only while attachDiagnostics is true. Switching it off runs the reveal
    // exit and removes them.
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
    // The capture row and its divider appear together, so without window capture no divider is
    // left above the pick row.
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
    // The pick-image row is always present and calls onPickImage.
    HxListRow(
        title = text(BugReportCopy.screenshotPick),
        subtitle = text(BugReportCopy.screenshotPickSub),
        leadingIcon = HxIcons.addImage,
        onClick = actions.onPickImage,
        testTag = "bug_pick_image",
    )
}

@Composable
private fun ColumnScope.SentCardContent(
    colors: HxColors,
    sent: BugSendState.Sent,
    actions: BugReportActions,
    refCopied: Boolean,
) {
    // Centered column: check icon well, title, subtitle, optional reference, then the action
    // buttons.
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = HxSpace.sm),
        verticalArrangement = Arrangement.spacedBy(HxSpace.sm),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        HxIconWell(icon = HxIcons.checkCircle, tint = colors.verified, background = colors.verifiedSoft)
        Text(
            text = BugReportCopy.sentTitle.text(),
            style = Hx.type.titleLarge,
            color = colors.textStrong,
            textAlign = TextAlign.Center,
        )
        // A report with a support-chat thread gets its own subtitle and an open-conversation
        // button; otherwise the subtitle about the bot.
        val hasThread = sent.threadId != null
        // The in-app subtitle is built for the current AppBrand and used only when a threadId
        // exists.
        Text(
            text = if (hasThread) SupportInboxCopy.sentSubInApp(AppBrand.current).text()
            else BugReportCopy.sentSub.text(),
            style = Hx.type.body,
            color = colors.textMuted,
            textAlign = TextAlign.Center,
        )
        // The reference block appears only when ticketRef is non-null. The reference is passed
        // through HxFormat.ltr and tagged "bug_ref".
        sent.ticketRef?.let { ref ->
            Column(
                modifier = Modifier
                    .padding(top = HxSpace.xs)
                    .background(colors.surface2, HxShapes.control)
                    .padding(horizontal = HxSpace.xl, vertical = HxSpace.sm),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = BugReportCopy.sentRef.text(),
                    style = Hx.type.caption,
                    color = colors.textMuted,
                )
                Text(
                    text = HxFormat.ltr(ref),
                    style = Hx.type.titleLarge,
                    color = colors.textStrong,
                    modifier = Modifier.testTag("bug_ref"),
                )
            }
        }
        // The open-conversation button exists only with a thread and calls onOpenThread.
        if (hasThread) {
            HxButton(
                text = SupportInboxCopy.openConversation.text(),
                onClick = actions.onOpenThread,
                style = HxButtonStyle.Tonal,
                size = HxButtonSize.Medium,
                leadingIcon = HxIcons.messages,
                modifier = Modifier.fillMaxWidth().padding(top = HxSpace.sm),
                testTag = "bug_report_open_thread",
            )
        }
        // With a thread, the open-conversation button above already has top padding, so this one gets
        // none to keep the gap from doubling. Without a thread it becomes the only primary action
        // and takes the top padding itself.
        HxButton(
            text = BugReportCopy.openBot.text(),
            onClick = actions.onOpenBot,
            // Telegram is the primary action; with a support chat the bot button is softer.
            style = if (hasThread) HxButtonStyle.Ghost else HxButtonStyle.Primary,
            size = HxButtonSize.Medium,
            leadingIcon = HxIcons.telegram,
            modifier = Modifier.fillMaxWidth().padding(top = if (hasThread) HxSpace.none else HxSpace.sm),
            testTag = "bug_open_bot",
        )
        // Secondary actions share one row. The copy button appears only with a ticketRef, and
        // refCopied swaps its label to refCopied and its icon to check.
        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(HxSpace.sm),
        ) {
            if (sent.ticketRef != null) {
                HxButton(
                    text = if (refCopied) BugReportCopy.refCopied.text() else BugReportCopy.copyRef.text(),
                    onClick = actions.onCopyRef,
                    style = HxButtonStyle.Tonal,
                    size = HxButtonSize.Medium,
                    leadingIcon = if (refCopied) HxIcons.check else HxIcons.copy,
                    testTag = "bug_copy_ref",
                )
            }
            // The another-report button is always shown and calls onAnother.
            HxButton(
                text = BugReportCopy.another.text(),
                onClick = actions.onAnother,
                style = HxButtonStyle.Ghost,
                size = HxButtonSize.Medium,
                testTag = "bug_another",
            )
        }
    }
}

// Content of the queued card: an offline icon well beside a status pill and a muted line
// of text that depends on whether the rate limit applies.
@Composable
private fun ColumnScope.QueuedCardContent(rateLimited: Boolean) {
    // Caution-tinted offline icon well beside a pulsing caution status pill and one line of text.
    Row(horizontalArrangement = Arrangement.spacedBy(HxSpace.md), verticalAlignment = Alignment.CenterVertically) {
        HxIconWell(HxIcons.offline, tint = Hx.colors.caution, background = Hx.colors.cautionSoft)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(HxSpace.xxs)) {
            HxStatusPill(BugReportCopy.queuedTitle.text(), HxTone.Caution, pulsing = true)
            // When rateLimited is true the line reads rateLimitedSub; otherwise it reads the same
            // queuedSub text shown under the send button while offline.
            Text((if (rateLimited) BugReportCopy.rateLimitedSub else BugReportCopy.queuedSub).text(), style = Hx.type.bodySmall, color = Hx.colors.textMuted)
        }
    }
}
