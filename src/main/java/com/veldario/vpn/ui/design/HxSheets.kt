/*
 * Provides two modal containers that re-provide the caller's layout direction inside their dialog
 * windows. HxBottomSheet is a scrollable panel with a header row and a close button. It also
 * exposes a close callback through LocalHxSheetClose, so nested content can run an action and then
 * dismiss the sheet. HxConfirmDialog is a fixed two-button confirmation built on BasicAlertDialog.
 * In both, test tags for the buttons are derived from the caller's tag, and neither hides itself:
 * the caller must stop composing it once onDismiss or onConfirm fires.
 */
package com.veldario.vpn.ui.design

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.BasicAlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/** Closes the enclosing [HxBottomSheet] (after running an action). */
val LocalHxSheetClose = staticCompositionLocalOf<(then: () -> Unit) -> Unit> { { action -> action() } }

/**
 * VeldaRio sheet — a centered modal panel capped at 88% of the available
 * height, with themed colors and the caller's layout direction. Closes
 * when the scrim is tapped or the back gesture fires.
 *
 * Use [title] for the header; provide content in [content].
 */
@Composable
fun HxBottomSheet(
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    title: String? = null,
    testTag: String? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val c = Hx.colors
    val direction = LocalLayoutDirection.current
    // Tracks the latest onDismiss, so the remembered closeWith below calls the current callback
    // even if the caller recomposes with a new lambda.
    val currentOnDismiss by rememberUpdatedState(onDismiss)
    // Remembered once so the value given to the static composition local keeps the same identity;
    // a new lambda each time would invalidate every reader below. The action runs first and
    // onDismiss second.
    val closeWith = remember {
        { action: () -> Unit ->
            action()
            currentOnDismiss()
        }
    }
    // usePlatformDefaultWidth is false so the width rules applied below, not the platform's
    // default dialog width, decide the sheet size.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = true,
            usePlatformDefaultWidth = false,
        ),
    ) {
        // The direction read before entering the dialog is re-provided here, so the content lays
        // out in the caller's direction. Content that reads LocalHxSheetClose inside this sheet
        // gets closeWith; outside any sheet, the default only runs the action.
        CompositionLocalProvider(
            LocalLayoutDirection provides direction,
            LocalHxSheetClose provides closeWith,
        ) {
            BoxWithConstraints(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                // For example, an 800dp-tall window gives a cap of 704dp; shorter content stays
                // shorter.
                val sheetMaxHeight = maxHeight * 0.88f
                // Order matters: the caller's modifier and tag come first, widthIn caps the
                // incoming width at 600dp, and fillMaxWidth takes 92% of what is left. A 400dp
                // window gives 368dp, while a 1000dp window is capped to 600dp and then gives
                // 552dp.
                val sized = modifier
                    .then(if (testTag != null) Modifier.testTag(testTag) else Modifier)
                    .widthIn(max = 600.dp)
                    .fillMaxWidth(0.92f)
                    .heightIn(max = sheetMaxHeight)
                // Keyed on title so the semantics block changes only when the title does; with a
                // null title no pane title is set.
                val paneTitleSemantics: SemanticsPropertyReceiver.() -> Unit = remember(title) {
                    { if (title != null) paneTitle = title }
                }
                val headingSemantics: SemanticsPropertyReceiver.() -> Unit = remember {
                    { heading() }
                }
                // Clipping after the surface keeps the scrolled body from drawing past the sheet's
                // corners.
                Column(
                    modifier = sized
                        .semantics(properties = paneTitleSemantics)
                        .hxSurface(HxLevel.Raised, HxShapes.sheet, strongEdge = true)
                        .clip(HxShapes.sheet),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(start = HxSpace.xxl, top = HxSpace.sm, end = HxSpace.sm),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The title takes all the width left beside the close button. Without a
                        // title, an empty weighted Box fills that space so the button still sits
                        // at the end.
                        if (title != null) {
                            Text(
                                text = title,
                                modifier = Modifier.weight(1f).semantics(properties = headingSemantics),
                                color = c.textStrong,
                                style = Hx.type.titleLarge,
                            )
                        } else {
                            Box(Modifier.weight(1f))
                        }
                        // A tag of "settings" gives "settings_close"; with no tag it is
                        // "sheet_close".
                        val noun = testTag ?: "sheet"
                        // The right-to-left direction gets its own label, and every other
                        // direction gets "Close". The button calls onDismiss directly rather than
                        // closeWith.
                        HxIconButton(
                            icon = HxIcons.close,
                            contentDescription = if (direction == LayoutDirection.Rtl) "بستن" else "Close",
                            onClick = onDismiss,
                            tint = c.textMuted,
                            testTag = "${noun}_close",
                        )
                    }
                    // Padding is applied after verticalScroll, so it belongs to the scrolled
                    // content and scrolls with it; the body can scroll while the header stays
                    // fixed.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .verticalScroll(rememberScrollState())
                            .padding(
                                start = HxSpace.xxl,
                                end = HxSpace.xxl,
                                top = HxSpace.xs,
                                bottom = HxSpace.xxl,
                            ),
                        verticalArrangement = Arrangement.spacedBy(HxSpace.md),
                        horizontalAlignment = Alignment.Start,
                        content = content,
                    )
                }
            }
        }
    }
}

/**
 * Centered confirm dialog rendered with the VeldaRio surface — title,
 * message, and a Dismiss / Confirm button pair, laid out in the caller's
 * layout direction.
 */
@Composable
fun HxConfirmDialog(
    title: String,
    message: String,
    confirmLabel: String,
    dismissLabel: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    /** Optional icon shown above the title (tinted toward style). */
    icon: ImageVector? = null,
    /** [HxButtonStyle.Danger] for destructive confirms. */
    confirmStyle: HxButtonStyle = HxButtonStyle.Primary,
    testTag: String = "dialog",
) {
    val c = Hx.colors
    val direction = LocalLayoutDirection.current
    // Unlike the sheet, this keeps the platform's default dialog width. Back and outside taps go
    // to onDismiss.
    BasicAlertDialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = true)) {
        // Re-provides the caller's direction as the sheet does, so the button pair also swaps
        // sides in right-to-left layouts.
        CompositionLocalProvider(LocalLayoutDirection provides direction) {
            // The pane title is always set here because title is not nullable.
            val titleSemantics: SemanticsPropertyReceiver.() -> Unit = remember(title) {
                { paneTitle = title }
            }
            val headingSemantics: SemanticsPropertyReceiver.() -> Unit = remember {
                { heading() }
            }
            Column(
                modifier = Modifier
                    .testTag(testTag)
                    .exposeTestTagsAsResourceIds()
                    .semantics(properties = titleSemantics)
                    .hxSurface(HxLevel.High, HxShapes.sheet, strongEdge = true)
                    .padding(HxSpace.xxl),
                verticalArrangement = Arrangement.spacedBy(HxSpace.md),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The icon is optional. Danger switches both tint and background to the alert
                // pair, and every other style uses the accent pair.
                if (icon != null) {
                    HxIconWell(
                        icon = icon,
                        tint = if (confirmStyle == HxButtonStyle.Danger) c.alert else c.accent,
                        background = if (confirmStyle == HxButtonStyle.Danger) c.alertSoft else c.accentSoft,
                    )
                }
                Text(
                    text = title,
                    modifier = Modifier.semantics(properties = headingSemantics),
                    color = c.textStrong,
                    textAlign = TextAlign.Center,
                    style = Hx.type.titleLarge,
                )
                Text(
                    text = message,
                    color = c.textMuted,
                    textAlign = TextAlign.Center,
                    style = Hx.type.body,
                )
                // Adds xs on top of the column's md spacing, so the buttons sit slightly further
                // from the message.
                Box(Modifier.height(HxSpace.xs))
                // Both buttons have weight 1, so they split the width evenly. Dismiss is declared
                // first and lands on the start side.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(HxSpace.sm),
                    verticalAlignment = Alignment.Top,
                ) {
                    // With the default tag, the buttons are tagged "dialog_dismiss" and
                    // "dialog_confirm".
                    HxButton(
                        text = dismissLabel,
                        onClick = onDismiss,
                        modifier = Modifier.weight(1f),
                        style = HxButtonStyle.Outline,
                        size = HxButtonSize.Medium,
                        testTag = "${testTag}_dismiss",
                    )
                    // Confirm calls only onConfirm and never onDismiss, so the caller must hide
                    // the dialog itself.
                    HxButton(
                        text = confirmLabel,
                        onClick = onConfirm,
                        modifier = Modifier.weight(1f),
                        style = confirmStyle,
                        size = HxButtonSize.Medium,
                        testTag = "${testTag}_confirm",
                    )
                }
            }
        }
    }
}
