/*
 * Runs the import step of onboarding as two steps driven by one ImportSheetState and one
 * ImportSheetActions. The link step takes a link by paste, typing, QR scan or image pick, and the
 * check step previews what the link adds before the user adds it. State is only read here, and
 * every change goes out through an action callback. The full-screen route wraps the animated steps
 * in GateScaffold and sends both system back and the Back button through importBack. When the
 * phase becomes Added it ticks a haptic, holds for ADDED_HOLD_MS, then calls onDone. Which step
 * shows comes from state.step, and the motion policy chooses between fade-only and
 * fade-plus-resize transitions.
 */
package com.veldario.vpn.ui.onboarding

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.collapse
import androidx.compose.ui.semantics.expand
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.veldario.vpn.platform.BackHandler
import com.veldario.vpn.ui.copy.AppCopy
import com.veldario.vpn.ui.copy.AppLanguage
import com.veldario.vpn.ui.copy.Copy
import com.veldario.vpn.ui.copy.HxFormat
import com.veldario.vpn.ui.copy.currentLanguage
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxBanner
import com.veldario.vpn.ui.design.HxButton
import com.veldario.vpn.ui.design.HxButtonSize
import com.veldario.vpn.ui.design.HxButtonStyle
import com.veldario.vpn.ui.design.HxColors
import com.veldario.vpn.ui.design.HxIconButton
import com.veldario.vpn.ui.design.HxIcons
import com.veldario.vpn.ui.design.HxLevel
import com.veldario.vpn.ui.design.HxRadius
import com.veldario.vpn.ui.design.HxShapes
import com.veldario.vpn.ui.design.HxSize
import com.veldario.vpn.ui.design.HxSpace
import com.veldario.vpn.ui.design.HxTextField
import com.veldario.vpn.ui.design.HxTone
import com.veldario.vpn.ui.design.MotionPolicy
import com.veldario.vpn.ui.design.VeldarioMotion
import com.veldario.vpn.ui.design.hxSurface
import com.veldario.vpn.ui.design.rememberHxHaptics
import kotlinx.coroutines.delay

// The import step comes in two presentations sharing the same state and actions:
//
//   • [ImportScreen] — the full-screen route.
//   • [ImportFlowContent] — the content placed inside a column host.

/**
 * The full-screen import route. System back follows the same rules as [importBack].
 */
@Composable
fun ImportScreen(state: ImportSheetState, actions: ImportSheetActions) {
    // Remembered once, so the LaunchedEffect below can tick it after a phase change.
    val haptics = rememberHxHaptics()
    // System back walks the editing steps through [importBack].
    BackHandler(enabled = true) { importBack(state, actions) }
    // Once the profile is added: tick, wait briefly, then finish.
    LaunchedEffect(state.phase) {
        // The effect restarts on every phase change, and leaving Added during the delay cancels
        // the coroutine. So onDone runs only if the phase stays Added for the whole hold.
        if (state.phase == ImportPhase.Added) {
            haptics.tick()
            delay(ADDED_HOLD_MS)
            actions.onDone()
        }
    }
    // Computed once and shared by the body and the top-bar choice, so both agree on the step for
    // this composition.
    val linkStep = onLinkStep(state)
    // Read during composition, so the semantics lambda below receives a plain string to use as the
    // pane title.
    val title = text(OnboardingCopy.addTitle)
    GateScaffold(
        "screen_add",
        modifier = Modifier
            .pointerInput(Unit) {
                // Keyed on Unit, so the tap detector starts once and recomposition does not
                // restart it.
                detectTapGestures(onTap = { _ -> dismissKeyboard() })
            }
            .semantics { applyScreenTitle(title, this) },
        verticalArrangement = Arrangement.spacedBy(HxSpace.md),
        content = { importScreenBody(state, actions, linkStep) },
        topBar = if (linkStep) {
            // On the link step the route shows no top bar; LinkStep draws its own headline there
            // instead. Only the check step shows Back and the step label.
            null
        } else {
            { Row(Modifier.fillMaxWidth().padding(start = HxSpace.xs, top = HxSpace.xs, end = HxSpace.gutter)) { importScreenTrailing(state, actions, this) } }
        },
        bottomBar = { importScreenFooter(state, actions, this) },
    )
}

/**
 * The import step content; switching between the link step and the other step is animated
 * with a transition chosen from the current motion policy.
 */
@Composable
fun ColumnScope.ImportFlowContent(
    state: ImportSheetState,
    actions: ImportSheetActions,
    fullScreen: Boolean,
) {
    // Read here in composition because the transitionSpec lambda is not composable, so the policy
    // is passed into statusSwap as a value.
    val motion = Hx.motion
    // The target is only a Boolean, so moving between the two steps animates. Changes within a
    // step recompose the visible step in place rather than swapping it.
    AnimatedContent(
        targetState = onLinkStep(state),
        modifier = Modifier.fillMaxWidth(),
        transitionSpec = { statusSwap(motion) },
        label = "importStep",
    ) { linkStep ->
        importFlowStepContent(state, actions, fullScreen, this, linkStep)
    }
}

/** Whether the flow is on the link step. */
internal fun onLinkStep(state: ImportSheetState): Boolean = state.step == ImportStep.Link

/**
 * Back/close handling. It only acts while editing ([ImportPhase.Editing]): off the link step a
 * non-prefilled import goes back through onChangeLink; on the link step, or for a prefilled
 * import, it dismisses. In any other phase back does nothing.
 */
private fun importBack(state: ImportSheetState, actions: ImportSheetActions) {
    // In the Adding and Added phases back does nothing, so neither an add in progress nor the
    // confirmation hold can be left through back.
    if (state.phase == ImportPhase.Editing) {
        // For example, on the check step of a link the user entered, onChangeLink returns to the
        // link step. A prefilled check step dismisses directly instead.
        if (!onLinkStep(state) && !state.prefilled) {
            actions.onChangeLink()
        } else {
            actions.onDismiss()
        }
    }
}

/**
 * Whether importing adds and then connects. Only on first run: true when there is no ready
 * preview, otherwise only for a preview with at least one server whose validity label does
 * not flag it.
 */
internal fun addsAndConnects(state: ImportSheetState): Boolean {
    // Returning users only ever add. The result changes the primary button's label and icon in
    // PrimaryActionContent.
    if (!state.firstRun) return false
    // A preview that is not Ready (None, Loading or Unavailable) counts as connectable. The label
    // therefore reads add-and-connect until a Ready preview shows otherwise.
    val preview = (state.preview as? ImportPreviewState.Ready)?.preview ?: return true
    // Only the second value of validityLabel, the flag, is used here, so the fixed language does
    // not affect the label text. For example, serverCount 3 with an unflagged expiry gives true,
    // and serverCount 0 gives false whatever the expiry.
    return preview.serverCount > 0 && !validityLabel(preview.expiresAt, AppLanguage.En).second
}

/** Hides the on-screen keyboard. A desktop window has none, so there is nothing to hide. */
private fun dismissKeyboard() = Unit

/** The body of the full-screen route: the animated step content, drawn full screen. */
@Composable
private fun ColumnScope.importScreenBody(state: ImportSheetState, actions: ImportSheetActions, linkStep: Boolean) {
    // ImportFlowContent derives the step from state itself, so the body animates between the two
    // steps.
    ImportFlowContent(state, actions, fullScreen = true)
}

/** The top bar off the link step: Back, then the step label at the end of the row. */
@Composable
private fun importScreenTrailing(state: ImportSheetState, actions: ImportSheetActions, row: RowScope) = with(row) {
    // Disabled outside Editing, in line with importBack, which ignores those phases.
    HxIconButton(
        icon = HxIcons.back,
        contentDescription = AppCopy.back.text(),
        onClick = { importBack(state, actions) },
        enabled = state.phase == ImportPhase.Editing,
        testTag = "import_back",
    )
    // The weighted box pushes the step label to the end edge, which becomes the left side in
    // right-to-left layouts.
    Box(Modifier.weight(1f))
    // This row is shown only off the link step, so here it reads step 2 of 2.
    StepLabel(current = 2, total = 2)
}

/** One step of [ImportFlowContent]: the link step or the check step. */
@Composable
private fun importFlowStepContent(
    state: ImportSheetState,
    actions: ImportSheetActions,
    fullScreen: Boolean,
    scope: AnimatedContentScope,
    linkStep: Boolean,
) {
    // The column supplies md spacing between elements because LinkStep and CheckStep emit their
    // children straight into the caller's layout.
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(HxSpace.md),
    ) {
        if (linkStep) LinkStep(state, actions, fullScreen) else CheckStep(state, actions, fullScreen)
    }
}

// Emits the link step straight into the caller's layout: intro copy, the paste well,
// scan/gallery buttons, the bot hint and any failure note.
@Composable
internal fun LinkStep(state: ImportSheetState, actions: ImportSheetActions, fullScreen: Boolean) {
    val c = Hx.colors
    // In full screen the link step has no top bar, so it shows a headline and an intro. The
    // embedded form shows a single sentence instead.
    if (fullScreen) {
        Text(
            text = text(OnboardingCopy.addTitle),
            style = Hx.type.headline,
            color = c.textStrong,
            modifier = Modifier
                .fillMaxWidth()
                .semantics(mergeDescendants = false) {
                    // Marked as a heading and as a polite live region. Screen readers can jump to
                    // it, and they announce it when it appears without cutting off other speech.
                    heading()
                    liveRegion = LiveRegionMode.Polite
                },
        )
        Text(
            text = text(OnboardingCopy.addSentence),
            style = Hx.type.body,
            color = c.textMuted,
        )
    } else {
        Text(
            text = text(OnboardingCopy.importSentence),
            style = Hx.type.body,
            color = c.textMuted,
        )
    }

    SourceNote(state)

    // Shown only while state.clipboardEmpty is set; the caution tone sets it apart from the idle
    // notes.
    if (state.clipboardEmpty) {
        QuietNote(
            icon = HxIcons.paste,
            text = text(OnboardingCopy.clipboardEmpty),
            tone = HxTone.Caution,
            modifier = Modifier.testTag("import_clipboard_empty"),
        )
    }

    // The invitation well: a faint dashed frame with paste as its action.
    val dash = c.hairlineStrong
    // The frame is drawn before padding is applied, so the dashed outline follows the column's
    // outer bounds. The lg padding then keeps the content clear of it.
    Column(
        modifier = Modifier
            .testTag("import_paste_well")
            .fillMaxWidth()
            .drawBehind {
                // Sizes are converted to pixels inside the draw scope so they follow screen
                // density: dashes 6dp on and 5dp off, with a 1dp stroke.
                drawRoundRect(
                    color = dash,
                    cornerRadius = CornerRadius(HxRadius.card.toPx(), HxRadius.card.toPx()),
                    style = Stroke(
                        width = 1.dp.toPx(),
                        pathEffect = PathEffect.dashPathEffect(floatArrayOf(6.dp.toPx(), 5.dp.toPx())),
                    ),
                )
            }
            .padding(HxSpace.lg),
        verticalArrangement = Arrangement.spacedBy(HxSpace.md),
    ) {
        // Like the other link inputs, paste works only during Editing.
        HxButton(
            text = text(OnboardingCopy.pasteLink),
            onClick = actions.onPaste,
            modifier = Modifier.fillMaxWidth(),
            leadingIcon = HxIcons.paste,
            enabled = state.phase == ImportPhase.Editing,
            testTag = "import_paste",
        )
        Text(
            text = text(OnboardingCopy.orType),
            style = Hx.type.caption,
            color = c.textMuted,
        )
        // The field only displays state.link and reports each keystroke to onLinkChange. The error
        // text depends solely on showLinkError, not on the link's content.
        HxTextField(
            value = state.link,
            onValueChange = actions.onLinkChange,
            label = text(OnboardingCopy.importLinkLabel),
            placeholder = LINK_PLACEHOLDER,
            error = if (state.showLinkError) text(OnboardingCopy.importInvalid) else null,
            singleLine = true,
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Uri,
                imeAction = ImeAction.Done,
            ),
            keyboardActions = KeyboardActions(
                onDone = {
                    submitLink(actions)
                },
            ),
            testTag = "import_link",
        )
        // The inline Add button appears only for a typed, non-blank link. For a non-blank link
        // that was not typed, the full-screen route shows the footer Continue button instead (see
        // importScreenFooter), so the two are never visible together.
        AnimatedVisibility(
            visible = state.source == ImportSource.Typed && state.link.isNotBlank(),
            enter = if (Hx.motion.reduceMotion) {
                fadeIn(VeldarioMotion.micro())
            } else {
                fadeIn(VeldarioMotion.mediumIn()) + expandVertically(VeldarioMotion.mediumIn())
            },
            exit = if (Hx.motion.reduceMotion) {
                fadeOut(VeldarioMotion.micro())
            } else {
                fadeOut(VeldarioMotion.mediumOut()) + shrinkVertically(VeldarioMotion.mediumOut())
            },
        ) {
            // The spacer takes the free width so the Add button sits at the end edge.
            Row(modifier = Modifier.fillMaxWidth()) {
                Spacer(Modifier.weight(1f))
                HxButton(
                    text = text(OnboardingCopy.importAdd),
                    onClick = actions.onContinue,
                    style = HxButtonStyle.Tonal,
                    size = HxButtonSize.Medium,
                    enabled = state.phase == ImportPhase.Editing,
                    testTag = "import_add",
                )
            }
        }
    }

    // Scan and gallery split the row equally through weight(1f). Top alignment keeps their tops
    // level if one label wraps.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(HxSpace.sm),
        verticalAlignment = Alignment.Top,
    ) {
        HxButton(
            text = text(OnboardingCopy.doorScan),
            onClick = actions.onScanQr,
            style = HxButtonStyle.Tonal,
            size = HxButtonSize.Medium,
            leadingIcon = HxIcons.scanQr,
            enabled = state.phase == ImportPhase.Editing,
            testTag = "import_scan",
            modifier = Modifier.weight(1f),
        )
        HxButton(
            text = text(OnboardingCopy.importGallery),
            onClick = actions.onPickImage,
            style = HxButtonStyle.Tonal,
            size = HxButtonSize.Medium,
            leadingIcon = HxIcons.gallery,
            enabled = state.phase == ImportPhase.Editing,
            testTag = "import_gallery",
            modifier = Modifier.weight(1f),
        )
    }

    // The help card appears only when a bot handle is present. It starts open in full screen and
    // closed when embedded; rememberSaveable keeps later toggles.
    state.botHandle?.let { WhereIsMyLink(bot = it, onOpenBot = actions.onOpenBot, initiallyOpen = fullScreen) }
    // Placed last, so any failure banner appears below the inputs.
    Failure(state = state)
}

/**
 * The check step shows, in order: the chosen link masked, the source note, the preview, a
 * duplicate note, the nickname control and any failure. In the embedded form the primary action
 * comes last. Full screen puts that action in the pinned footer instead, so it is skipped here to
 * avoid showing it twice.
 */
@Composable
internal fun CheckStep(
    state: ImportSheetState,
    actions: ImportSheetActions,
    fullScreen: Boolean,
) {
    // Read once during composition, so the transitionSpec and the visibility specs below all use
    // the same policy.
    val policy = Hx.motion

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(HxSpace.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weighted box gives the note the leftover width, so the Change button keeps its
        // natural size.
        Box(modifier = Modifier.weight(1f)) {
            // When submitLink is set it is shown instead of the live link text, in masked form.
            QuietNote(
                icon = HxIcons.link,
                text = "${text(OnboardingCopy.yourLink)} · ${maskedLink(state.submitLink ?: state.link)}",
                tone = HxTone.Idle,
                modifier = Modifier.testTag("import_link_chosen"),
            )
        }
        // Returns to the link step through the same action that importBack uses.
        HxButton(
            text = text(OnboardingCopy.changeLink),
            onClick = actions.onChangeLink,
            style = HxButtonStyle.Ghost,
            size = HxButtonSize.Small,
            enabled = state.phase == ImportPhase.Editing,
            testTag = "import_change_link",
        )
    }

    SourceNote(state)

    // Keying the content on the preview's class means only a change of kind runs the swap, for
    // example Loading to Ready. A new Ready value recomposes the card in place.
    AnimatedContent(
        targetState = state.preview,
        transitionSpec = { statusSwap(policy) },
        label = "importPreview",
        contentKey = { previewContentKey(it) },
    ) { preview -> CheckPreview(state, preview) }

    // Reduced motion only fades; otherwise the duplicate note also expands and shrinks.
    AnimatedVisibility(
        visible = state.duplicate,
        enter = if (policy.reduceMotion) {
            fadeIn(VeldarioMotion.micro())
        } else {
            fadeIn(VeldarioMotion.mediumIn()) + expandVertically(VeldarioMotion.mediumIn())
        },
        exit = if (policy.reduceMotion) {
            fadeOut(VeldarioMotion.micro())
        } else {
            fadeOut(VeldarioMotion.mediumOut()) + shrinkVertically(VeldarioMotion.mediumOut())
        },
    ) {
        QuietNote(
            icon = HxIcons.sync,
            text = text(OnboardingCopy.importDuplicate),
            tone = HxTone.Idle,
        )
    }

    // Once opened, the text field replaces the toggle. The nickname also reaches PreviewCard
    // through state.nickname, so the preview updates as the user types.
    if (state.nicknameOpen) {
        HxTextField(
            value = state.nickname,
            onValueChange = actions.onNicknameChange,
            label = text(OnboardingCopy.importNickname),
            testTag = "import_nickname",
        )
    } else {
        HxButton(
            text = text(OnboardingCopy.importAddNickname),
            onClick = actions.onOpenNickname,
            style = HxButtonStyle.Ghost,
            size = HxButtonSize.Small,
            leadingIcon = HxIcons.add,
            enabled = state.phase == ImportPhase.Editing,
            testTag = "import_nickname_toggle",
        )
    }

    Failure(state)

    if (!fullScreen) PrimaryAction(state, actions)
}

/**
 * Shows state.failure as an alert banner, using the text as its title. A null or blank failure
 * renders nothing.
 */
@Composable
internal fun Failure(state: ImportSheetState) {
    val failure = state.failure
    if (failure.isNullOrBlank()) return
    HxBanner(
        message = null,
        title = failure,
        tone = HxTone.Alert,
        announce = true,
        testTag = "import_failure",
    )
}

/**
 * Animates between the add button and the added confirmation, keyed only on whether the phase is
 * Added. The Adding label and loading state therefore change in place without a swap.
 */
@Composable
fun PrimaryAction(
    state: ImportSheetState,
    actions: ImportSheetActions,
) {
    val motion = Hx.motion
    val added = state.phase == ImportPhase.Added
    // Swaps the action in place once the phase becomes Added.
    AnimatedContent(
        targetState = added,
        transitionSpec = { statusSwap(motion) },
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = HxSpace.xs),
        label = "importAction",
    ) { isDone ->
        PrimaryActionContent(state, actions, isDone)
    }
}

// Collapsible "where is my link" help card: a tappable header row with a
// chevron and an animated panel pointing the user to the bot.
@Composable
internal fun WhereIsMyLink(bot: String, onOpenBot: () -> Unit, initiallyOpen: Boolean) {
    val hx = Hx.colors
    val lang = currentLanguage
    val motion = Hx.motion
    // Mirrors the chevron: when open it turns +90 degrees in left-to-right layouts and -90 in
    // right-to-left ones.
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    // rememberSaveable keeps the open flag across configuration changes. initiallyOpen only seeds
    // the first value, and later changes to it are ignored.
    val openState = rememberSaveable { mutableStateOf(initiallyOpen) }
    val open by openState
    // Recomputed on each toggle and passed to the header as its state description.
    val stateWord = text(if (open) OnboardingCopy.shown else OnboardingCopy.hidden)
    Column(
        Modifier
            .testTag("import_help")
            .fillMaxWidth()
            .hxSurface(HxLevel.Raised, HxShapes.card),
    ) {
        val headerLabel = text(OnboardingCopy.whereIsLink)
        // Clipping before clickable keeps the ripple inside the card shape. heightIn keeps the
        // header at least touch-target tall, padding included.
        Row(
            Modifier
                .fillMaxWidth()
                .clip(HxShapes.card)
                .clickable(role = Role.Button, onClickLabel = headerLabel) { openState.value = !open }
                .semantics { whereIsMyLinkSemantics(stateWord, openState) }
                .heightIn(min = HxSize.touch)
                .padding(horizontal = HxSpace.md, vertical = HxSpace.sm),
            horizontalArrangement = Arrangement.spacedBy(HxSpace.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Both icons have null descriptions because the header text and the state description
            // already carry their meaning.
            Icon(
                imageVector = HxIcons.help,
                contentDescription = null,
                modifier = Modifier.size(HxSize.iconSmall),
                tint = hx.accentText,
            )
            Text(headerLabel, Modifier.weight(1f), color = hx.textStrong, style = Hx.type.bodyStrong)
            Icon(
                imageVector = HxIcons.chevron,
                contentDescription = null,
                modifier = Modifier
                    .size(HxSize.iconSmall)
                    .rotate(if (!open) 0f else if (rtl) -90f else 90f),
                tint = hx.textMuted,
            )
        }
        AnimatedVisibility(
            visible = open,
            enter = if (motion.reduceMotion) fadeIn(VeldarioMotion.micro()) else fadeIn(VeldarioMotion.mediumIn()) + expandVertically(VeldarioMotion.mediumIn()),
            exit = if (motion.reduceMotion) fadeOut(VeldarioMotion.micro()) else fadeOut(VeldarioMotion.mediumOut()) + shrinkVertically(VeldarioMotion.mediumOut()),
        ) {
            // The panel receives the colors and language already read by this composable.
            whereIsMyLinkPanel(bot, onOpenBot, lang, hx, this)
        }
    }
}

/** The open panel of [WhereIsMyLink]: the numbered steps to get the link from the bot. */
@Composable
private fun whereIsMyLinkPanel(
    bot: String,
    onOpenBot: () -> Unit,
    language: AppLanguage,
    colors: HxColors,
    scope: AnimatedVisibilityScope,
) {
    Column(Modifier.fillMaxWidth().padding(start = HxSpace.md, end = HxSpace.md, bottom = HxSpace.md), verticalArrangement = Arrangement.spacedBy(HxSpace.sm)) {
        // Only the first step takes a parameter: the bot handle, passed through HxFormat.ltr
        // before insertion.
        val steps = listOf(
            text(OnboardingCopy.whereStep1.with("bot" to HxFormat.ltr(bot))),
            text(OnboardingCopy.whereStep2),
            text(OnboardingCopy.whereStep3),
        )
        // Each row merges its number and text into one accessibility node, so screen readers read
        // them together. A row's number is index + 1 formatted for the language, so index 0 shows
        // 1.
        steps.forEachIndexed { index, line ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(HxSpace.sm), verticalAlignment = Alignment.Top,
                modifier = Modifier.semantics(mergeDescendants = true) {},
            ) {
                // A fixed iconSmall width puts the numbers in one column, in line with the header
                // icon above, which has the same size and start padding.
                Text(
                    HxFormat.number(index + 1L, language), style = Hx.type.bodyStrong, color = colors.accentText,
                    textAlign = TextAlign.Center, modifier = Modifier.width(HxSize.iconSmall),
                )
                Text(line, style = Hx.type.bodySmall, color = colors.text, modifier = Modifier.weight(1f))
            }
        }
        HxButton(text(OnboardingCopy.openBot), style = HxButtonStyle.Tonal, size = HxButtonSize.Small, leadingIcon = HxIcons.telegram, onClick = onOpenBot, testTag = "import_open_bot")
    }
}

/**
 * Draws total bars, using the accent color for bars up to and including current and a muted color
 * after it, then a localized n-of-total caption. For current 1 and total 2, the first bar is
 * accent and the second is muted.
 */
@Composable
internal fun StepLabel(current: Int, total: Int) {
    val colors = Hx.colors
    val lang = currentLanguage
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(HxSpace.sm),
    ) {
        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(HxSpace.xxs),
        ) {
            // One small bar per step, drawn according to its position relative to the current step.
            for (i in 1..total) {
                // Remembered per bar and keyed on index, current and colors, so drawBehind keeps
                // the same lambda until one of those changes.
                val drawStep = remember<DrawScope.() -> Unit>(i, current, colors) {
                    { drawRect(if (i <= current) colors.accent else colors.textMuted) }
                }
                Box(
                    modifier = Modifier
                        .size(HxSpace.md, HxSpace.xxs)
                        .clip(HxShapes.chip)
                        .drawBehind(drawStep),
                )
            }
        }
        Text(
            text = OnboardingCopy.stepOf.with(
                "n" to HxFormat.number(current.toLong(), lang),
                "total" to HxFormat.number(total.toLong(), lang),
            ).text(),
            color = colors.textMuted,
            style = Hx.type.caption,
        )
    }
}

private fun openValue(openState: MutableState<Boolean>): Boolean {
    return openState.value
}

private fun setOpen(openState: MutableState<Boolean>, value: Boolean) {
    openState.value = value
}

/**
 * Setting the pane title lets accessibility services treat the screen as a titled pane and
 * announce it when it appears.
 */
internal fun applyScreenTitle(title: String, semantics: SemanticsPropertyReceiver) {
    semantics.paneTitle = title
}

/** Marks the link step's title as a heading for accessibility services. */
private fun SemanticsPropertyReceiver.linkStepTitleSemantics() {
    heading()
}

/**
 * Draws a dashed outline with a tight spacing around the link field.
 */
private fun Modifier.dashedLinkRegion(dash: Color): Modifier =
    drawBehind {
        // The dash pattern comes from spacing tokens, sm long and xs gap. The stroke is the
        // hairline width times 1.6, so a 1px hairline gives a 1.6px stroke.
        val dashOn = HxSpace.sm.toPx()
        val dashOff = HxSpace.xs.toPx()
        val strokePx = HxSize.hairline.toPx() * 1.6f
        drawRoundRect(
            color = dash,
            cornerRadius = CornerRadius(HxRadius.card.toPx(), HxRadius.card.toPx()),
            style = Stroke(
                width = strokePx,
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(dashOn, dashOff)),
            ),
        )
    }

/** The keyboard action on the link field submits the link. */
internal fun KeyboardActionScope.submitLink(actions: ImportSheetActions) {
    // Calls the same action as the inline Add button and the footer Continue button, so pressing
    // Done on the keyboard moves on just like a tap.
    actions.onContinue()
}

/** The continue button of the link step; only enabled while the link is being edited. */
@Composable
private fun AnimatedVisibilityScope.LinkContinueButton(state: ImportSheetState, actions: ImportSheetActions) {
    HxButton(
        text = AppCopy.continueLabel.text(),
        onClick = actions.onContinue,
        modifier = Modifier.fillMaxWidth(),
        size = HxButtonSize.Medium,
        enabled = state.phase == ImportPhase.Editing,
        testTag = "import_continue",
    )
}

/** Transition shared by the check step's preview and the primary action. */
internal fun <S> AnimatedContentTransitionScope<S>.statusSwap(policy: MotionPolicy): ContentTransform =
    VeldarioMotion.statusSwap(policy)

/** Previews of the same kind keep their content instead of animating between each other. */
internal fun previewContentKey(preview: ImportPreviewState): Any = preview::class

/** The body of the check step for each preview state. */
@Composable
internal fun AnimatedContentScope.CheckPreview(state: ImportSheetState, preview: ImportPreviewState) {
    // For None, an empty full-width box still gives AnimatedContent a child to size from.
    when (preview) {
        ImportPreviewState.None -> Box(Modifier.fillMaxWidth())
        ImportPreviewState.Loading -> PreviewLoading()
        is ImportPreviewState.Ready -> PreviewCard(preview.preview, state.nickname)
        ImportPreviewState.Unavailable -> QuietNote(
            HxIcons.about,
            OnboardingCopy.importPreviewUnavailable.text(),
            HxTone.Idle,
            Modifier.testTag("import_preview_unavailable"),
        )
    }
}

/** The primary action: the add button, replaced by a short confirmation once the link is added. */
@Composable
internal fun AnimatedContentScope.PrimaryActionContent(
    state: ImportSheetState,
    actions: ImportSheetActions,
    added: Boolean,
) {
    // Once the phase is Added, the confirmation replaces the button; in every other phase the
    // button stays.
    if (added) {
        AddedBeat()
    } else {
        // Computed even while Adding, so the leading icon stays the same while the label changes
        // to the adding copy.
        val connects = addsAndConnects(state)
        val label: Copy =
            if (state.phase == ImportPhase.Adding) {
                OnboardingCopy.importAdding
            } else if (connects) {
                OnboardingCopy.addAndConnect
            } else {
                OnboardingCopy.importAdd
            }
        // Whether the button is enabled depends on linkValid and canAdd, not on the phase.
        HxButton(
            text = label.text(),
            onClick = actions.onAdd,
            modifier = Modifier.fillMaxWidth(),
            leadingIcon = if (connects) HxIcons.connect else HxIcons.add,
            enabled = state.linkValid && state.canAdd,
            loading = state.phase == ImportPhase.Adding,
            testTag = "import_add",
        )
    }
}

/** Announces the disclose's state and offers the matching expand or collapse action. */
internal fun SemanticsPropertyReceiver.whereIsMyLinkSemantics(stateWord: String, open: MutableState<Boolean>) {
    // Only the action that changes the current state is offered. The lambda returns true to report
    // that the action was handled.
    stateDescription = stateWord
    if (open.value) {
        collapse {
            open.value = false
            true
        }
    } else {
        expand {
            open.value = true
            true
        }
    }
}

/** The pinned footer of the full-screen route: Continue on the link step, the primary action on the check step. */
@Composable
internal fun importScreenFooter(state: ImportSheetState, actions: ImportSheetActions, column: ColumnScope) {
    // Continue appears only on the link step, and only for a non-blank link that was not typed. A
    // typed link already has its own inline Add button in LinkStep.
    column.AnimatedVisibility(visible = onLinkStep(state) && state.link.isNotBlank() && state.source != ImportSource.Typed) {
        LinkContinueButton(state, actions)
    }
    // On the check step the primary action lives in this footer, which is why CheckStep skips it
    // when fullScreen.
    if (!onLinkStep(state)) PrimaryAction(state, actions)
}
