/*
 * Renders the help screen's outgoing message form and swaps it, with a single shared transition,
 * for a sent or queued card depending on the send state. HelpComposer maps state.send to one of
 * three faces, and AnimatedContent shows ComposerForm, SentCard or QueuedCard to match. Every user
 * action goes back out through HelpActions callbacks. The only values remembered in this file are
 * SuccessMark's two Animatables. The form switches between a contact field and ScreenshotTile
 * based on ticketChannel, while SentCard plays SuccessMark once when it enters.
 */
package com.veldario.vpn.ui.help

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import com.veldario.vpn.ui.copy.HxFormat
import com.veldario.vpn.ui.copy.currentLanguage
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxButtonSize
import com.veldario.vpn.ui.design.HxButtonStyle
import com.veldario.vpn.ui.design.HxButton
import com.veldario.vpn.ui.design.HxCard
import com.veldario.vpn.ui.design.HxIconButton
import com.veldario.vpn.ui.design.HxIconWell
import com.veldario.vpn.ui.design.HxIcons
import com.veldario.vpn.ui.design.HxBanner
import com.veldario.vpn.ui.design.HxTextField
import com.veldario.vpn.ui.design.VeldarioMotion
import com.veldario.vpn.ui.design.HxShapes
import com.veldario.vpn.ui.design.HxSize
import com.veldario.vpn.ui.design.HxSpace
import com.veldario.vpn.ui.design.HxRadius
import com.veldario.vpn.ui.design.addImage
import com.veldario.vpn.ui.design.contact
import com.veldario.vpn.ui.design.messages
import com.veldario.vpn.ui.settings.revealEnter
import com.veldario.vpn.ui.settings.revealExit
import kotlinx.coroutines.launch

// Minimum height of the note field, in lines.
private const val NOTE_MIN_LINES = 4

// Success mark animation: the seat grows from SEAT_FROM to full size while a fading
// ring expands from RING_FROM to RING_TO of the mark's radius.
private const val SEAT_FROM = 0.55f
/**
 * Worked example: halfway through the ring animation (t = 0.5) the ring's radius is 0.70 + 0.65 ×
 * 0.5 = 1.025 of the mark's radius, just outside the seat's full-size edge.
 */
private const val RING_FROM = 0.70f
private const val RING_TO = 1.35f
/**
 * The ring's opacity at t = 0. It falls linearly to zero as t reaches 1, so at t = 0.5 it is 0.55
 * × 0.5 = 0.275.
 */
private const val RING_ALPHA = 0.55f

/**
 * The outgoing message form of the help screen.
 *
 * The note is always asked for. The anonymous channel also asks for a contact, while the
 * ticket channel offers a screenshot slot instead. Once the message is sent or queued, the
 * form animates into the matching terminal card.
 */
@Composable
internal fun HelpComposer(
    state: HelpUiState,
    actions: HelpActions,
    modifier: Modifier = Modifier,
) {
    // Read here, during composition, because the transitionSpec lambda runs outside composition.
    val policy = Hx.motion
    // Only Sent and Queued get their own cards. Every other send state, including sending and
    // failed, keeps the form on screen.
    val face = when (state.send) {
        is HelpSendState.Sent -> ComposerFace.Sent
        HelpSendState.Queued -> ComposerFace.Queued
        else -> ComposerFace.Form
    }

    // The target is the face, not state.send. Moving between send states that share the Form face
    // therefore recomposes the form in place without replaying the swap.
    AnimatedContent(
        targetState = face,
        transitionSpec = { VeldarioMotion.statusSwap(policy) },
        label = "helpComposer",
        modifier = modifier.fillMaxWidth(),
    ) { shown ->
        when (shown) {
            // The form receives the whole state and actions, because it renders each field, notice
            // and the send button from them.
            ComposerFace.Form -> ComposerForm(state, actions)
            // The safe cast can yield null while this face is animating out after state.send has
            // already moved on. In that case the open-conversation button simply drops out.
            ComposerFace.Sent -> SentCard(
                ticketId = (state.send as? HelpSendState.Sent)?.ticketId,
                ticketChannel = state.ticketChannel,
                actions = actions,
            )

            // Reads no state, so the queued card looks the same every time.
            ComposerFace.Queued -> QueuedCard()
        }
    }
}

/**
 * Stacks the note field, the channel-specific contact or screenshot slot, the failure and offline
 * notices, the send button and the channel caption, spaced evenly inside one card.
 */
@Composable
private fun ComposerForm(
    state: HelpUiState,
    actions: HelpActions,
) {
    val colors = Hx.colors
    HxCard(Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(HxSpace.md)) {
            // Shows an error only while state.noteUnsafe is true. minLines keeps the field at
            // least four lines tall even when it is empty.
            HxTextField(
                value = state.note,
                onValueChange = actions.onNote,
                label = text(HelpCopy.noteLabel),
                placeholder = text(HelpCopy.notePlaceholder),
                helper = text(HelpCopy.noteHelper),
                error = if (state.noteUnsafe) text(HelpCopy.noteUnsafe) else null,
                minLines = NOTE_MIN_LINES,
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                testTag = "help_note",
            )

            if (!state.ticketChannel) {
                // Optional contact for the anonymous channel; the ticket channel gets the
                // screenshot slot instead.
                HxTextField(
                    value = state.contact,
                    onValueChange = actions.onContact,
                    label = text(HelpCopy.contactLabel),
                    placeholder = text(HelpCopy.contactPlaceholder),
                    helper = text(HelpCopy.contactHelper),
                    error = if (state.contactUnsafe) text(HelpCopy.contactUnsafe) else null,
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                    trailing = {
                        Icon(
                            HxIcons.contact,
                            contentDescription = null,
                            modifier = Modifier
                                .padding(end = HxSpace.md)
                                .size(HxSize.iconMedium),
                            tint = colors.textFaint,
                        )
                    },
                    testTag = "help_contact",
                )
            } else {
                // The ticket channel never shows the contact field, so state.contact is not edited
                // from this form while ticketChannel is true.
                ScreenshotTile(state.screenshot, actions)
            }

            // Visible only while the send state is exactly Failed. Starting a retry moves the
            // state to Sending, which collapses the banner with revealExit.
            AnimatedVisibility(
                visible = state.send == HelpSendState.Failed,
                enter = revealEnter(),
                exit = revealExit(),
            ) {
                ComposableSingletonsHelpComposerKt.failedBanner(this)
            }

            // Shown whenever state.online is false, regardless of the send state.
            AnimatedVisibility(
                visible = !state.online,
                enter = revealEnter(),
                exit = revealExit(),
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(HxSpace.sm),
                ) {
                    Icon(
                        HxIcons.offline,
                        contentDescription = null,
                        modifier = Modifier.size(HxSize.iconSmall),
                        tint = colors.caution,
                    )
                    Text(
                        text(HelpCopy.offlineHint),
                        color = colors.textMuted,
                        style = Hx.type.caption,
                    )
                }
            }

            // Enablement comes entirely from state.canSend. The spinner shows only while sending.
            // The label depends on the channel: send for tickets, sendReport for the anonymous
            // channel.
            HxButton(
                text = text(if (state.ticketChannel) HelpCopy.send else HelpCopy.sendReport),
                onClick = actions.onSend,
                enabled = state.canSend,
                loading = state.send == HelpSendState.Sending,
                leadingIcon = HxIcons.send,
                modifier = Modifier.fillMaxWidth(),
                testTag = "help_send",
            )

            // Which channel the message goes out on.
            Text(
                text(if (state.ticketChannel) HelpCopy.channelTicket else HelpCopy.channelAnonymous),
                modifier = Modifier.fillMaxWidth(),
                color = colors.textFaint,
                textAlign = TextAlign.Center,
                style = Hx.type.caption,
            )
        }
    }
}

/**
 * The screenshot slot — one tile that is either the pick affordance or the attached file,
 * swapping with the status transition.
 */
@Composable
private fun ScreenshotTile(screenshot: HelpScreenshot?, actions: HelpActions) {
    val colors = Hx.colors
    val policy = Hx.motion
    val lang = currentLanguage
    // Because contentKey only tells empty and attached apart, replacing one screenshot with
    // another does not replay the swap. The attached row just recomposes with the new file.
    AnimatedContent(
        targetState = screenshot,
        transitionSpec = { VeldarioMotion.statusSwap(policy) },
        label = "helpScreenshot",
        contentKey = { it != null },
    ) { shot ->
        if (shot == null) {
            // Pick affordance: a dashed row that reads as an add target without claiming
            // a file has arrived. The strong hairline carries the edge.
            val dashColor = colors.hairlineStrong
            // The padding comes after drawBehind and clickable, so the dashed border and the touch
            // target both cover the whole row, padding included. Clipping first keeps the press
            // indication inside the control shape.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .defaultMinSize(minHeight = HxSize.rowTall)
                    .clip(HxShapes.control)
                    .drawBehind {
                        // The dash pattern is an on-segment of HxSpace.sm followed by a gap of
                        // HxSpace.xs. The values are converted to pixels in the draw scope, so it
                        // follows screen density.
                        drawRoundRect(
                            color = dashColor,
                            cornerRadius = CornerRadius(HxRadius.control.toPx()),
                            style = Stroke(
                                width = HxSize.hairline.toPx(),
                                pathEffect = PathEffect.dashPathEffect(
                                    floatArrayOf(HxSpace.sm.toPx(), HxSpace.xs.toPx()),
                                ),
                            ),
                        )
                    }
                    .clickable(
                        role = Role.Button,
                        onClick = actions.onAddScreenshot,
                    )
                    .testTag("help_add_screenshot")
                    .padding(horizontal = HxSpace.md, vertical = HxSpace.sm),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(HxSpace.md),
            ) {
                HxIconWell(HxIcons.addImage)
                // The weight lets the text column take whatever width the icon well leaves.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text(HelpCopy.screenshotAdd),
                        color = colors.textStrong,
                        style = Hx.type.bodyStrong,
                    )
                    Text(
                        text(HelpCopy.screenshotAddSub),
                        color = colors.textMuted,
                        style = Hx.type.caption,
                    )
                }
            }
        } else {
            // Attached file: a flat control row with the thumbnail, or a gallery well when
            // there is no preview.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(colors.surface2, HxShapes.control)
                    .testTag("help_screenshot")
                    .padding(HxSpace.sm),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(HxSpace.md),
            ) {
                // Copied into a local so that the null check smart-casts it for Image.
                val preview = shot.preview
                if (preview != null) {
                    // Crop fills the square thumbnail whatever the screenshot's aspect ratio,
                    // cutting off the overflow instead of letterboxing.
                    Image(
                        bitmap = preview,
                        contentDescription = null,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.size(HxSize.buttonLarge).clip(HxShapes.chip),
                    )
                } else {
                    HxIconWell(HxIcons.gallery)
                }
                Column(modifier = Modifier.weight(1f)) {
                    // Limited to one line with an ellipsis, so a long file name cannot push the
                    // remove button or grow the row.
                    Text(
                        HxFormat.ltr(shot.fileName),
                        color = colors.textStrong,
                        style = Hx.type.bodyStrong,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // sizeBytes is widened to Long for dataSize, which also receives the language
                    // read at the top of ScreenshotTile.
                    Text(
                        HxFormat.dataSize(shot.sizeBytes.toLong(), lang),
                        color = colors.textMuted,
                        style = Hx.type.caption,
                    )
                }
                // Removing goes through actions.onRemoveScreenshot. The tile swaps back to the
                // pick row only once the state's screenshot becomes null.
                HxIconButton(
                    icon = HxIcons.close,
                    contentDescription = text(HelpCopy.screenshotRemove),
                    onClick = actions.onRemoveScreenshot,
                    tint = colors.textMuted,
                    testTag = "help_remove_screenshot",
                )
            }
        }
    }
}

/**
 * Terminal card for a delivered message. The title is fixed, while the subtitle and the available
 * follow-up actions depend on the channel and on whether a ticket id came back.
 */
@Composable
private fun SentCard(
    ticketId: String?,
    ticketChannel: Boolean,
    actions: HelpActions,
) = HxCard(
    Modifier.fillMaxWidth(),
    testTag = "help_sent",
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = HxSpace.sm),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(HxSpace.sm),
    ) {
        // SuccessMark animates once each time it enters composition, so it plays again for every
        // new Sent face.
        SuccessMark()
        Text(
            text(HelpCopy.sentTitle),
            color = Hx.colors.textStrong,
            style = Hx.type.titleLarge,
            textAlign = TextAlign.Center,
        )
        Text(
            text(if (ticketChannel) HelpCopy.sentTicketSub else HelpCopy.sentReportSub),
            color = Hx.colors.textMuted,
            style = Hx.type.body,
            textAlign = TextAlign.Center,
        )
        // ticketId is a plain parameter, so the null check smart-casts it for the click lambda
        // below.
        if (ticketId != null) {
            HxButton(
                text = text(HelpCopy.openConversation),
                onClick = { actions.onOpenTicket(ticketId) },
                style = HxButtonStyle.Tonal,
                size = HxButtonSize.Medium,
                leadingIcon = HxIcons.messages,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = HxSpace.sm),
                testTag = "help_open_conversation",
            )
        }
        // Always offered, whether or not a ticket id exists. What it resets is up to
        // actions.onWriteAnother.
        HxButton(
            text = text(HelpCopy.writeAnother),
            onClick = actions.onWriteAnother,
            style = HxButtonStyle.Ghost,
            size = HxButtonSize.Medium,
            testTag = "help_write_another",
        )
    }
}

/**
 * The verified check, seated as it grows in and ringed once as it settles. With reduced
 * motion it starts out settled.
 */
@Composable
private fun SuccessMark() {
    val colors = Hx.colors
    val reduceMotion = Hx.motion.reduceMotion
    // remember has no key, so reduceMotion is only consulted on first composition. A later change
    // leaves both Animatables where they are.
    val seat = remember { Animatable(if (reduceMotion) 1f else SEAT_FROM) }
    val ring = remember { Animatable(if (reduceMotion) 1f else 0f) }

    // Keyed on Unit, so the effect runs once per entry. With reduced motion both values already
    // sit at 1 and nothing is launched.
    LaunchedEffect(Unit) {
        if (!reduceMotion) {
            // The two launches run concurrently inside the effect's scope, and both are cancelled
            // if the mark leaves composition.
            launch {
                animateSeat(seat)
            }
            launch {
                animateRing(ring)
            }
        }
    }

    val ink = colors.verified
    Box(
        modifier = Modifier
            .size(HxSize.heroTouch)
            .drawBehind {
                // Reading ring.value inside drawBehind ties the animation to the draw phase, so
                // each frame redraws without recomposing.
                val t = ring.value
                // Once t reaches 1 the ring's alpha would be zero anyway, so it is skipped. Under
                // reduced motion t starts at 1 and the ring never draws.
                if (t < 1f) {
                    drawCircle(
                        color = ink.copy(alpha = RING_ALPHA * (1f - t)),
                        radius = size.minDimension / 2f * (RING_FROM + (RING_TO - RING_FROM) * t),
                        style = Stroke(width = HxSpace.xxs.toPx()),
                    )
                }
                // The seat disc is drawn after the ring, so it covers whatever part of the ring
                // lies inside its radius. At t = 0, for example, the ring sits at 0.70 and the
                // seat's disc at 0.55.
                drawCircle(
                    color = colors.verifiedSoft,
                    radius = size.minDimension / 2f * seat.value,
                )
            },
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            HxIcons.checkCircle,
            contentDescription = null,
            modifier = Modifier
                .size(HxSize.iconLarge + HxSpace.sm)
                .graphicsLayer {
                    scaleX = seat.value
                    scaleY = seat.value
                    // Maps seat from the range 0.55 to 1 onto alpha 0 to 1. For example, seat
                    // 0.775 gives 0.225 / 0.45 = 0.5. coerceIn keeps alpha in range if seat leaves
                    // that span.
                    alpha = ((seat.value - SEAT_FROM) / (1f - SEAT_FROM)).coerceIn(0f, 1f)
                },
            tint = ink,
        )
    }
}

/**
 * Shown when the message was queued. It carries no actions and reads no state.
 */
@Composable
private fun QueuedCard() = HxCard(
    Modifier.fillMaxWidth(),
    testTag = "help_queued",
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(HxSpace.md),
    ) {
        // Uses the caution tint and soft caution background, the same caution color the offline
        // hint in the form uses.
        HxIconWell(
            icon = HxIcons.hourglass,
            tint = Hx.colors.caution,
            background = Hx.colors.cautionSoft,
        )
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text(HelpCopy.queuedTitle),
                color = Hx.colors.textStrong,
                style = Hx.type.bodyStrong,
            )
            Text(
                text(HelpCopy.queuedSub),
                color = Hx.colors.textMuted,
                style = Hx.type.caption,
            )
        }
    }
}

/** Which face the composer card is showing. */
private enum class ComposerFace { Form, Sent, Queued }
