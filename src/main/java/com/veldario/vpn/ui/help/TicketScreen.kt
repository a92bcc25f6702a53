package com.veldario.vpn.ui.help

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import com.veldario.vpn.ui.copy.AppCopy
import com.veldario.vpn.ui.copy.currentLanguage
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.copy.HxFormat
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxButtonSize
import com.veldario.vpn.ui.design.HxButtonStyle
import com.veldario.vpn.ui.design.HxIcons
import com.veldario.vpn.ui.design.HxLevel
import com.veldario.vpn.ui.design.HxShapes
import com.veldario.vpn.ui.design.HxSize
import com.veldario.vpn.ui.design.HxSpace
import com.veldario.vpn.ui.design.HxStateAction
import com.veldario.vpn.ui.design.HxStatusPill
import com.veldario.vpn.ui.design.HxWingBadge
import com.veldario.vpn.ui.design.HxButton
import com.veldario.vpn.ui.design.HxIconButton
import com.veldario.vpn.ui.design.HxCard
import com.veldario.vpn.ui.design.HxTextField
import com.veldario.vpn.ui.design.HxSkeleton
import com.veldario.vpn.ui.design.HxScreen
import com.veldario.vpn.ui.design.HxErrorState
import com.veldario.vpn.ui.design.HxOfflineState
import com.veldario.vpn.ui.design.hxGlass
import com.veldario.vpn.ui.design.hxSurface
import com.veldario.vpn.ui.settings.revealEnter
import com.veldario.vpn.ui.settings.revealExit
import com.veldario.vpn.ui.supportinbox.SupportInboxCopy

/** Bubbles held as placeholders while the conversation loads. */
private const val LOADING_BUBBLES = 3

/**
 * A ticket's conversation with an optional reply bar, covering the loading, loaded, failed and
 * offline states.
 *
 * The reply bar is offered exactly while [TicketUiState.acceptsReply] holds. A ticket that can no
 * longer be answered ends in a note with a "Write a new message" action instead.
 *
 * The thread scrolls to its end when messages arrive, and a message that failed to send stays in
 * place, retryable by tap.
 */
@Composable
fun TicketScreen(
    state: TicketUiState,
    actions: TicketActions,
    modifier: Modifier = Modifier
) {
    // Without a topic, the title falls back to the generic conversation label.
    val topic = state.topic ?: HelpCopy.conversation
    HxScreen(
        text(topic),
        state.screenTag,
        modifier.imePadding(),
        actions.onBack,
        text(AppCopy.back),
        scrollable = false,
        contentPadding = PaddingValues(HxSpace.none)
    ) {
        Box(
            modifier = Modifier.fillMaxWidth().weight(1f),
            contentAlignment = Alignment.TopStart
        ) {
            when (state.load) {
                TicketLoad.Loading -> LoadingThread()
                TicketLoad.Failed -> HxErrorState(
                    title = text(HelpCopy.loadFailedTitle),
                    message = text(HelpCopy.loadFailedSub),
                    primary = HxStateAction(text(AppCopy.retry), actions.onRetry, "ticket_retry", HxIcons.refresh)
                )
                TicketLoad.Offline -> HxOfflineState(
                    title = text(AppCopy.networkOffline),
                    message = text(HelpCopy.offlineSub),
                    primary = HxStateAction(text(AppCopy.retry), actions.onRetry, "ticket_retry", HxIcons.refresh)
                )
                TicketLoad.Loaded -> Thread(state, actions)
            }
        }
        // This sits outside the weighted Box, so the thread takes whatever height is left and the
        // bar stays at the bottom. The imePadding on the screen lifts both above the keyboard.
        if (state.acceptsReply) ReplyBar(state, actions)
    }
}

@Composable
private fun Thread(state: TicketUiState, actions: TicketActions) {
    val listState = rememberLazyListState()
    val policy = Hx.motion

    // The header is item 0, so the footer sits at messages.size + 1.
    val lastIndex = state.messages.size + 1
    // Keyed on the message count only, so this runs again when a message is added or removed but
    // not when one changes in place, such as Pending turning to Sent. With no messages the list is
    // left where it is. With three messages, lastIndex is 4 and the footer is brought into view.
    LaunchedEffect(state.messages.size) {
        if (state.messages.isNotEmpty()) {
            // With reduced motion the list jumps to the end instead of animating there.
            if (policy.reduceMotion) listState.scrollToItem(lastIndex)
            else listState.animateScrollToItem(lastIndex)
        }
    }

    LazyColumn(
        modifier = Modifier.fillMaxWidth().testTag("ticket_thread"),
        state = listState,
        contentPadding = PaddingValues(
            start = HxSpace.gutter,
            end = HxSpace.gutter,
            bottom = HxSpace.xl
        ),
        verticalArrangement = Arrangement.spacedBy(HxSpace.md)
    ) {
        item(key = "header") { Header(state) }

        if (state.messages.isEmpty()) {
            // The empty note sits between the header and the footer, so the footer keeps its place
            // at the end.
            item(key = "empty") { ComposableSingletonsTicketScreenKt.emptyThread(this) }
        }

        // The "m-" prefix keeps message keys apart from the fixed "header", "empty" and "footer"
        // keys. Message ids must be unique, because a LazyColumn rejects duplicate keys.
        items(state.messages, key = { "m-${it.id}" }) { message ->
            Bubble(message = message, actions = actions)
        }

        item(key = "footer") {
            Column(
                verticalArrangement = Arrangement.spacedBy(HxSpace.sm),
                horizontalAlignment = Alignment.Start
            ) {
                // A closed ticket, or one that does not accept replies, says why and offers a
                // fresh message.
                if (state.load == TicketLoad.Loaded && !state.acceptsReply &&
                    (state.status == TicketStatus.Closed || state.replyBlockedNote != null)
                ) {
                    ClosedNote(actions, state.replyBlockedNote)
                } else if (state.footnote == null) {
                    // Nothing to show: an empty placeholder keeps the footer item in place.
                    Box(Modifier.size(HxSpace.none))
                }
                // The footnote is shown under the closed note as well, not instead of it. The
                // empty placeholder above is used only when neither of them appears.
                state.footnote?.let { line ->
                    Text(
                        line,
                        modifier = Modifier.fillMaxWidth().testTag("ticket_footnote"),
                        color = Hx.colors.textFaint,
                        textAlign = TextAlign.Center,
                        style = Hx.type.caption
                    )
                }
            }
        }
    }
}

@Composable
private fun Header(state: TicketUiState) {
    val lang = currentLanguage
    // The time comes from the oldest message's age. With no messages, or no age on the first one,
    // the header shows just the id.
    val firstAgeMillis = state.messages.firstOrNull()?.ageMillis
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = HxSpace.xs, bottom = HxSpace.sm)
            .testTag("ticket_header"),
        verticalArrangement = Arrangement.spacedBy(HxSpace.xs),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        state.status?.let { HxStatusPill(text(it.label), it.tone) }
        Text(
            HxFormat.join(
                listOfNotNull(
                    HxFormat.ltr("#" + state.ticketId),
                    firstAgeMillis?.let { text(HelpCopy.started.with("time" to HxFormat.relative(it, lang))) }
                ),
                lang
            ),
            color = Hx.colors.textFaint,
            style = Hx.type.caption
        )
    }
}

/**
 * One message. Direction is carried by alignment and side, never by colour alone: a support
 * message is labelled with the wing badge and the team's name, and your own carries an explicit
 * "You" so the distinction holds without colour.
 */
@Composable
internal fun Bubble(message: ThreadMessage, actions: TicketActions) {
    val colors = Hx.colors
    val lang = currentLanguage
    val time = message.ageMillis?.let { HxFormat.relative(it, lang) }

    when (message.author) {
        ThreadAuthor.Automatic -> {
            // Automatic messages read as a centred caption rather than a bubble.
            Text(
                HxFormat.join(listOfNotNull(message.text, time), lang),
                modifier = Modifier.fillMaxWidth()
                    .padding(horizontal = HxSpace.xl)
                    .testTag(TicketTags.message(message.id)),
                color = colors.textFaint,
                textAlign = TextAlign.Center,
                style = Hx.type.caption
            )
        }

        ThreadAuthor.Support -> Row(
            modifier = Modifier.fillMaxWidth().testTag(TicketTags.message(message.id)),
            horizontalArrangement = Arrangement.spacedBy(HxSpace.sm),
            verticalAlignment = Alignment.Bottom
        ) {
            HxWingBadge(size = HxSize.iconLarge)
            BubbleBody(
                author = text(HelpCopy.supportTeam),
                text = message.text,
                time = time,
                mine = false,
                modifier = Modifier.weight(1f, fill = false)
            )
            // Mirrors the reply column so the two sides balance.
            Box(Modifier.size(HxSize.iconLarge))
        }

        ThreadAuthor.You -> Row(
            modifier = Modifier.fillMaxWidth().testTag(TicketTags.message(message.id)),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top
        ) {
            // This indents your own bubbles by the badge width plus the gap, so they never reach
            // into the column where support's badge sits.
            Box(Modifier.size(HxSize.iconLarge + HxSpace.sm))
            BubbleBody(
                author = text(HelpCopy.you),
                text = message.text,
                time = when (message.delivery) {
                    ThreadDelivery.Sent -> time
                    ThreadDelivery.Pending -> text(SupportInboxCopy.pending)
                    ThreadDelivery.Failed -> text(SupportInboxCopy.failed)
                },
                mine = true,
                failed = message.delivery == ThreadDelivery.Failed,
                // A failed send can be retried by tap and is labelled in words as well as colour.
                modifier = Modifier.weight(1f, fill = false)
                    .then(
                        if (message.delivery == ThreadDelivery.Failed) {
                            // Only a failed message is clickable, and it passes its own id so that
                            // just that message is retried.
                            Modifier.clickable(role = Role.Button) { actions.onRetryMessage(message.id) }
                        } else Modifier
                    )
                    .then(
                        if (message.delivery != ThreadDelivery.Sent) {
                            // Pending and failed messages get an extra tag, so tests can find the
                            // delivery state of a given message.
                            Modifier.testTag(TicketTags.delivery(message.id))
                        } else Modifier
                    )
            )
        }
    }
}

/**
 * A bubble. Your own uses the accent colours with a border; a support message sits on a raised
 * surface. Its semantics are merged, so the author, the words and the time read as one unit.
 */
@Composable
private fun BubbleBody(
    author: String,
    text: String,
    time: String?,
    mine: Boolean,
    modifier: Modifier = Modifier,
    failed: Boolean = false
) {
    val colors = Hx.colors
    Column(
        modifier = modifier.widthIn(max = HxSize.contentMaxWidth)
            .then(
                if (mine) {
                    Modifier
                        .background(colors.accentSoft, HxShapes.card)
                        .border(HxSize.hairline, colors.accent.copy(alpha = 0.35f), HxShapes.card)
                } else {
                    Modifier.hxSurface(HxLevel.High, HxShapes.card)
                }
            )
            .padding(horizontal = HxSpace.lg, vertical = HxSpace.md)
            .semantics(mergeDescendants = true) {},
        verticalArrangement = Arrangement.spacedBy(HxSpace.xxs),
        horizontalAlignment = Alignment.Start
    ) {
        // The author label is coloured by side, but the words "You" or the team name carry the
        // meaning on their own.
        Text(author, color = if (mine) colors.accentText else colors.iceSoft, style = Hx.type.caption)
        Text(text, color = colors.textStrong, style = Hx.type.body)
        // A Sent or Automatic message with no age has no time line at all. Pending and Failed
        // always have one.
        if (time != null) {
            Text(
                time,
                modifier = Modifier.align(Alignment.End),
                color = if (failed) colors.alert else colors.textFaint,
                style = Hx.type.caption
            )
        }
    }
}

/**
 * The end of a conversation that can no longer be answered: the given note, or the default closed
 * note, and an action to write a new message.
 */
@Composable
private fun ClosedNote(actions: TicketActions, note: String? = null) {
    // Ground level keeps the closed note below the raised support bubbles.
    HxCard(Modifier.fillMaxWidth().padding(top = HxSpace.sm), HxLevel.Ground, testTag = "ticket_closed") {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(HxSpace.sm),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                note ?: text(HelpCopy.closedNote),
                color = Hx.colors.textMuted,
                style = Hx.type.bodySmall,
                textAlign = TextAlign.Center
            )
            HxButton(
                text = text(HelpCopy.newMessage),
                onClick = actions.onNewMessage,
                style = HxButtonStyle.Tonal,
                size = HxButtonSize.Medium,
                leadingIcon = HxIcons.add,
                testTag = "ticket_new_message"
            )
        }
    }
}

/**
 * The reply bar. Above it sits an inline note when the last send failed; the send button is
 * enabled only while the state allows sending, and a spinner replaces it while a reply is sent.
 */
@Composable
private fun ReplyBar(state: TicketUiState, actions: TicketActions) {
    val colors = Hx.colors
    Column(
        modifier = Modifier.fillMaxWidth()
            .hxGlass(HxShapes.sheetTop)
            .navigationBarsPadding()
            .padding(start = HxSpace.gutter, top = HxSpace.md, end = HxSpace.sm, bottom = HxSpace.md),
        verticalArrangement = Arrangement.spacedBy(HxSpace.xs),
        horizontalAlignment = Alignment.Start
    ) {
        // The failure note animates in and out instead of appearing abruptly, so the text field
        // moves down smoothly rather than jumping.
        AnimatedVisibility(visible = state.replyFailed, enter = revealEnter(), exit = revealExit()) {
            Text(
                text(HelpCopy.replyFailed),
                modifier = Modifier.testTag("ticket_reply_failed"),
                color = colors.alert,
                style = Hx.type.caption
            )
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(HxSpace.xs),
            verticalAlignment = Alignment.Bottom
        ) {
            HxTextField(
                value = state.reply,
                onValueChange = actions.onReply,
                label = text(HelpCopy.replyLabel),
                modifier = Modifier.weight(1f),
                placeholder = text(HelpCopy.replyPlaceholder),
                error = if (state.replyUnsafe) text(HelpCopy.noteUnsafe) else null,
                singleLine = false,
                testTag = "ticket_reply"
            )
            Box(Modifier.padding(bottom = HxSpace.xs), contentAlignment = Alignment.Center) {
                if (state.sending) {
                    // This box is touch-sized to match the send button, so the row keeps its size
                    // when the spinner and the button swap.
                    Box(Modifier.size(HxSize.touch), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(HxSize.iconMedium),
                            color = colors.accent,
                            strokeWidth = HxSpace.xxs
                        )
                    }
                } else {
                    HxIconButton(
                        icon = HxIcons.send,
                        contentDescription = text(HelpCopy.replySend),
                        onClick = actions.onSend,
                        tint = colors.accent,
                        enabled = state.canSend,
                        filled = true,
                        testTag = "ticket_send"
                    )
                }
            }
        }
    }
}

/** Skeleton conversation held while the thread loads: a centred pill over alternating message shapes. */
@Composable
private fun LoadingThread() {
    Column(
        modifier = Modifier.fillMaxWidth()
            .padding(horizontal = HxSpace.gutter, vertical = HxSpace.lg)
            .testTag("ticket_loading"),
        verticalArrangement = Arrangement.spacedBy(HxSpace.lg),
        horizontalAlignment = Alignment.Start
    ) {
        HxSkeleton(
            Modifier.align(Alignment.CenterHorizontally).size(
                width = HxSize.contentMaxWidth / 4,
                height = HxSpace.xl
            ),
            HxShapes.pill
        )
        repeat(LOADING_BUBBLES) { index ->
            val mine = index % 2 == 1
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                HxSkeleton(
                    Modifier.fillMaxWidth(if (mine) 0.6f else 0.75f)
                        .height(HxSize.rowTall + HxSpace.lg),
                    HxShapes.card
                )
            }
        }
    }
}
