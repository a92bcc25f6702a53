/*
 * Renders the help and support screen from a HelpUiState snapshot and sends every tap to a
 * callback in HelpActions; it keeps no state of its own beyond remembered click lambdas.
 * HelpScreen lays out the sections in a fixed order and staggers their entrance with one shared
 * clock at indexes 0 to 4. The context card, topic chips and composer appear only when the brand's
 * mainAppFeeds flag is set, and the card and chips fold away once a send reaches Sent or Queued.
 * The ticket section appears whenever the state carries a ticket list, even an empty one. The
 * private helpers below build the context card, chip rows, ticket list and ticket rows.
 */
package com.veldario.vpn.ui.help

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import com.veldario.vpn.brand.AppBrand
import com.veldario.vpn.ui.bugreport.BugReportCopy
import com.veldario.vpn.ui.copy.AppCopy
import com.veldario.vpn.ui.copy.HxFormat
import com.veldario.vpn.ui.copy.currentLanguage
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxCard
import com.veldario.vpn.ui.design.HxChip
import com.veldario.vpn.ui.design.HxIcons
import com.veldario.vpn.ui.design.HxIconWell
import com.veldario.vpn.ui.design.HxListRow
import com.veldario.vpn.ui.design.HxRowGroup
import com.veldario.vpn.ui.design.HxScreen
import com.veldario.vpn.ui.design.HxShapes
import com.veldario.vpn.ui.design.HxSize
import com.veldario.vpn.ui.design.HxSpace
import com.veldario.vpn.ui.design.HxTone
import com.veldario.vpn.ui.design.hxSwitchState
import com.veldario.vpn.ui.design.hxToneSurface
import com.veldario.vpn.ui.design.HxBadgeDot
import com.veldario.vpn.ui.design.HxStatusPill
import com.veldario.vpn.ui.design.HxSwitchVisual
import com.veldario.vpn.ui.design.HxTag
import com.veldario.vpn.ui.settings.CopyMorphIcon
import com.veldario.vpn.ui.settings.EntranceClock
import com.veldario.vpn.ui.settings.SettingsCopy
import com.veldario.vpn.ui.settings.entrance
import com.veldario.vpn.ui.settings.revealEnter
import com.veldario.vpn.ui.settings.revealExit
import com.veldario.vpn.ui.settings.rememberEntranceClock
import com.veldario.vpn.ui.settings.RowDivider
import com.veldario.vpn.ui.settings.SettingsSection
import com.veldario.vpn.ui.supportinbox.SupportInboxCopy
import com.veldario.vpn.ui.design.messages
import com.veldario.vpn.ui.design.phone
import com.veldario.vpn.ui.design.signal

const val RECENT_TICKETS = 3

/**
 * Evaluated once, when this file's top-level values are initialized, not on each composition. Null
 * means no external-channel row appears on either build.
 */
private val BOT_HANDLE: String? = AppBrand.current.botHandle

// Font scale above which a ticket's status tag moves below its topic.
private const val LARGE_FONT_SCALE = 1.15f

/**
 * Help & support: on the main app the context card, topic chips and composer; the user's
 * tickets when there are any; and the other ways to reach support.
 */
@Composable
fun HelpScreen(
    state: HelpUiState,
    actions: HelpActions,
    modifier: Modifier = Modifier,
) {
    // One clock drives every section's entrance, so each index orders it in a single timeline:
    // context card 0, topic 1, composer 2, tickets 3, contact rows 4.
    val clock = rememberEntranceClock()
    HxScreen(
        title = text(state.mode.title),
        testTag = state.mode.screenTag,
        modifier = modifier.imePadding(),
        onBack = actions.onBack,
        backLabel = text(AppCopy.back),
    ) {
        // Separates the main app (composer and topic shown) from the standalone build, where only
        // the contact rows and any tickets appear.
        val inApp = AppBrand.current.mainAppFeeds
        // The form folds away once a ticket/bug is on its way.
        val composing = inApp && state.send !is HelpSendState.Sent && state.send != HelpSendState.Queued
        // The card and the topic section share the same composing flag, so they fold together. On
        // the main app with send = Sent, composing is false and both fold out, while the composer
        // below stays because it checks only inApp.
        AnimatedVisibility(visible = composing, enter = revealEnter(), exit = revealExit()) {
            ContextCard(state, actions, Modifier.entrance(clock, 0))
        }
        // Category + optional service, as one "Topic" section above the composer.
        AnimatedVisibility(visible = composing, enter = revealEnter(), exit = revealExit()) {
            // No entrance modifier is passed here; TopicSection uses the shared clock with index 1
            // on its own SettingsSection.
            TopicSection(state, actions, clock = clock)
        }
        if (inApp) HelpComposer(state, actions, Modifier.entrance(clock, 2))
        // A null ticket list hides the whole section. An empty list still shows it, and TicketList
        // renders an empty-state card instead.
        state.tickets?.let {
            SettingsSection(text(HelpCopy.messagesTitle), clock = clock, index = 3) {
                TicketList(it, state.ticketLimit, actions)
            }
        }
        // The heading reads as an alternative when the composer sits above it, and as the primary
        // way to get help when it does not.
        val reachLabel = if (inApp) text(HelpCopy.otherWays) else text(HelpCopy.reachUs)
        SettingsSection(reachLabel, clock = clock, index = 4) {
            HxRowGroup {
                // The bug report entry, offered on every build.
                HxListRow(
                    title = text(BugReportCopy.title),
                    subtitle = text(BugReportCopy.entrySub),
                    leadingIcon = HxIcons.bug,
                    onClick = actions.onReportProblem,
                    testTag = "help_report_problem",
                )
                // This divider is always drawn, because the bundle row always follows, possibly
                // after the inbox and channel rows.
                RowDivider()
                // A null inbox entry skips both the row and its trailing divider, so no double
                // divider appears.
                state.supportInbox?.let { entry ->
                    SupportInboxRow(entry, onOpen = actions.onOpenSupportInbox)
                    RowDivider()
                }
                // The external channel: above the bundle on the standalone build, below it on the main app.
                BOT_HANDLE?.takeIf { !inApp }?.let { handle -> TelegramRow(handle, actions); RowDivider() }
                // bundleCopied drives three things together: the subtitle text, the tile tone
                // (Verified versus Working) and CopyMorphIcon's state.
                HxListRow(
                    title = text(SettingsCopy.bundle),
                    subtitle = if (state.bundleCopied) text(SettingsCopy.bundleCopied) else text(SettingsCopy.bundleSub),
                    leading = {
                        Box(
                            Modifier.size(HxSize.leadingTile).hxToneSurface(
                                if (state.bundleCopied) HxTone.Verified else HxTone.Working,
                                HxShapes.chip,
                            ),
                            contentAlignment = Alignment.Center,
                        ) {
                            CopyMorphIcon(state.bundleCopied, Hx.colors.accent)
                        }
                    },
                    onClick = actions.onCopyBundle,
                    testTag = "help_bundle",
                )
                RowDivider()
                // This uses the opposite condition to the takeIf above, so on any build the
                // channel row appears at most once: above the bundle when standalone, below it on
                // the main app.
                if (inApp) BOT_HANDLE?.let { handle -> TelegramRow(handle, actions); RowDivider() }
                // Anyone can replay the welcome tour from Help.
                HxListRow(
                    title = text(HelpCopy.showTour),
                    subtitle = text(HelpCopy.showTourSub),
                    leadingIcon = HxIcons.wingMark,
                    onClick = actions.onShowTour,
                    testTag = "help_show_tour",
                )
            }
        }
    }
}

/**
 * The support inbox row. Unread ⇒ the leading icon carries a dot and the subline says so.
 */
@Composable
private fun SupportInboxRow(entry: SupportInboxEntry, onOpen: () -> Unit) {
    // The unread flag alone picks both the subtitle wording and whether the badge dot is drawn.
    HxListRow(
        title = text(SupportInboxCopy.title),
        subtitle = text(if (entry.unread) SupportInboxCopy.rowSubUnread else SupportInboxCopy.rowSub),
        leading = {
            Box(contentAlignment = Alignment.TopStart) {
                HxIconWell(HxIcons.messages)
                if (entry.unread) {
                    // Inside a TopStart box, aligning the dot TopEnd places it over the icon
                    // well's corner. The test tag lets UI tests check the unread state.
                    HxBadgeDot(Modifier.align(Alignment.TopEnd).testTag("help_support_inbox_unread"))
                }
            }
        },
        onClick = onOpen,
        testTag = "help_support_inbox",
    )
}

/**
 * Row for the external support channel. The handle goes through HxFormat.ltr, as do the other raw
 * values on this screen such as device, app version and service names.
 */
@Composable
private fun TelegramRow(bot: String, actions: HelpActions) {
    HxListRow(
        title = text(HelpCopy.telegram),
        subtitle = HxFormat.ltr(bot),
        leadingIcon = HxIcons.telegram,
        onClick = actions.onTelegram,
        testTag = "help_telegram",
    )
}

/**
 * "Topic" — the category chips, then the optional service chips, as one section.
 */
@Composable
private fun TopicSection(state: HelpUiState, actions: HelpActions, clock: EntranceClock?) {
    // Index 1 places this section right after the context card in the shared entrance timeline.
    SettingsSection(text(HelpCopy.topicTitle), clock = clock, index = 1) {
        CategoryChips(state.categories, state.category, actions.onCategory)
        // Service chips only with a ticket channel and more than one service.
        if (state.ticketChannel && state.services.size > 1) {
            // The caption and service chips need both conditions. With ticketChannel false, or
            // with a single service (services.size 1), only the category chips show.
            Text(
                text(HelpCopy.serviceTitle),
                modifier = Modifier.padding(horizontal = HxSpace.xs, vertical = HxSpace.xs),
                style = Hx.type.caption,
                color = Hx.colors.textMuted,
            )
            // Selection is matched by service id string. A null serviceId leaves no service chip
            // selected.
            ServiceChips(state.services, state.serviceId, actions.onService)
        }
    }
}

/**
 * What support sees from this phone, shown while attaching is on, plus the attach switch.
 */
@Composable
private fun ContextCard(state: HelpUiState, actions: HelpActions, modifier: Modifier = Modifier) {
    val c = Hx.colors
    val lang = currentLanguage
    val context = state.context
    // Reads state.context directly, so the header pill always shows, even while attaching is off.
    HxCard(modifier.fillMaxWidth(), testTag = "help_context") {
        // The title plus the connection state.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(HxSpace.sm),
        ) {
            Text(
                text = text(HelpCopy.contextTitle),
                modifier = Modifier.weight(1f),
                style = Hx.type.caption,
                color = c.textMuted,
            )
            // The pill's tone is reused to tint the problem line below, so both share one status
            // colour.
            HxStatusPill(text = text(context.connectionWord), tone = context.tone)
        }
        // Only the detail lines fold with attachDetails. The switch row after this block stays
        // composed in both states.
        AnimatedVisibility(visible = state.attachDetails, enter = revealEnter(), exit = revealExit()) {
            Column(
                modifier = Modifier.padding(top = HxSpace.md),
                verticalArrangement = Arrangement.spacedBy(HxSpace.sm),
            ) {
                // Location and problem are optional and resolved in the current language. A null
                // value omits its line entirely rather than showing a blank.
                context.location?.let { location ->
                    ContextLine(HxIcons.locations, text(HelpCopy.contextLocation), location.resolve(lang))
                }
                context.problem?.let { problem ->
                    ContextLine(
                        HxIcons.warning,
                        text(HelpCopy.contextProblem),
                        problem.resolve(lang),
                        tone = context.tone,
                    )
                }
                // Device and app version always appear while details are on. Network is the only
                // other optional line.
                ContextLine(HxIcons.phone, text(HelpCopy.contextPhone), HxFormat.ltr(context.device))
                ContextLine(HxIcons.about, text(HelpCopy.contextApp), HxFormat.ltr(context.appVersion))
                context.network?.let { net ->
                    ContextLine(HxIcons.signal, text(HelpCopy.contextNetwork), HxFormat.ltr(net))
                }
            }
        }
        // The switch itself stays visible; only the detail it governs folds away.
        Row(
            modifier = Modifier
                .padding(top = HxSpace.md)
                .fillMaxWidth()
                .clip(HxShapes.control)
                .toggleable(
                    value = state.attachDetails,
                    role = Role.Switch,
                    onValueChange = actions.onAttachDetails,
                )
                .hxSwitchState(state.attachDetails, lang)
                .testTag("help_attach")
                .padding(vertical = HxSpace.xs),
            horizontalArrangement = Arrangement.spacedBy(HxSpace.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                Text(
                    text = text(HelpCopy.contextAttach),
                    style = Hx.type.bodyStrong,
                    color = c.textStrong,
                )
                // The subline switches between the privacy note and the off text with the same
                // flag that folds the details above.
                Text(
                    text = text(if (state.attachDetails) HelpCopy.contextPrivacy else HelpCopy.contextOff),
                    style = Hx.type.caption,
                    color = c.textFaint,
                )
            }
            // HxSwitchVisual only draws the switch; toggling is handled by the Row's toggleable
            // with Role.Switch, so the whole row acts as one switch.
            HxSwitchVisual(state.attachDetails)
        }
    }
}

/**
 * One label/value line in the context card. Merged semantics make the label and value read as a
 * single item, and the icon carries no description because the label already names it. A null tone
 * falls back to the faint tint.
 */
@Composable
private fun ContextLine(
    icon: ImageVector,
    label: String,
    value: String,
    tone: HxTone? = null,
) {
    val c = Hx.colors
    Row(
        modifier = Modifier.semantics(mergeDescendants = true) {},
        horizontalArrangement = Arrangement.spacedBy(HxSpace.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(HxSize.iconSmall),
            tint = if (tone != null) c.tone(tone) else c.textFaint,
        )
        Text(label, style = Hx.type.bodySmall, color = c.textMuted)
        // Weight 1f takes the remaining width and end-aligns the value, so values line up on the
        // right. Long values wrap to at most two lines.
        Text(
            text = value,
            modifier = Modifier.weight(1f),
            style = Hx.type.bodySmall,
            color = c.text,
            textAlign = TextAlign.End,
            maxLines = 2,
        )
    }
}

@Composable
private fun CategoryChips(
    categories: List<HelpCategory>,
    selected: HelpCategory?,
    onSelect: (HelpCategory) -> Unit,
) {
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(HxSpace.sm),
        verticalArrangement = Arrangement.spacedBy(HxSpace.xs),
        modifier = Modifier.fillMaxWidth(),
    ) {
        // Each click lambda is remembered per (onSelect, category), so a chip keeps the same
        // lambda across recompositions until either key changes. A null selected highlights no
        // chip.
        categories.forEach { category ->
            HxChip(
                label = text(category.label),
                selected = category == selected,
                onClick = remember(onSelect, category) { { onSelect(category) } },
                leadingIcon = category.icon,
                testTag = HelpTags.category(category),
            )
        }
    }
}

@Composable
private fun ServiceChips(
    services: List<HelpService>,
    selected: String?,
    onSelect: (String) -> Unit,
) {
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(HxSpace.sm),
        verticalArrangement = Arrangement.spacedBy(HxSpace.xs),
        modifier = Modifier.fillMaxWidth(),
    ) {
        // Same remembering pattern as the categories, keyed on the service. The lambda passes only
        // the id back.
        services.forEach { service ->
            HxChip(
                label = HxFormat.ltr(service.name),
                selected = service.id == selected,
                onClick = remember(onSelect, service) { { onSelect(service.id) } },
                testTag = HelpTags.service(service.id),
            )
        }
    }
}

/** The user's tickets, up to [limit], with a see-all row past that. */
@Composable
private fun TicketList(tickets: List<TicketSummary>, limit: Int, actions: HelpActions) {
    // An empty list renders the empty-state card and returns early, so the row group and see-all
    // row never compose.
    if (tickets.isEmpty()) {
        HxCard(Modifier.fillMaxWidth(), testTag = "help_messages_empty") {
            Text(
                text = text(HelpCopy.messagesEmptyTitle),
                style = Hx.type.bodySmall,
                color = Hx.colors.textMuted,
            )
        }
        return
    }
    HxRowGroup(testTag = "help_messages") {
        // With 5 tickets and limit 3, three rows are drawn, with dividers only between them (index
        // > 0), followed by the see-all row. A negative limit makes take throw
        // IllegalArgumentException.
        tickets.take(limit).forEachIndexed { index, ticket ->
            if (index > 0) RowDivider()
            // Remembered per (actions, ticket), so each row keeps a stable open lambda for its own
            // id.
            TicketRow(ticket, remember(actions, ticket) { { actions.onOpenTicket(ticket.id) } })
        }
        // The see-all label receives the total count (5 in the example above), not the number
        // hidden beyond the limit.
        if (tickets.size > limit) {
            RowDivider()
            HxListRow(
                title = text(HelpCopy.seeAll.with("n" to tickets.size)),
                leadingIcon = HxIcons.messages,
                        onClick = actions.onSeeAllTickets,
                testTag = "help_see_all",
            )
        }
    }
}

/**
 * The whole row is one button-role clickable that opens the thread. The clip keeps its ripple to
 * the control shape.
 */
@Composable
private fun TicketRow(ticket: TicketSummary, onOpen: () -> Unit) {
    val c = Hx.colors
    val lang = currentLanguage
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(HxShapes.control)
            .clickable(role = Role.Button, onClick = onOpen)
            .testTag(HelpTags.ticket(ticket.id))
            .padding(horizontal = HxSpace.md, vertical = HxSpace.md),
        horizontalArrangement = Arrangement.spacedBy(HxSpace.md),
        verticalAlignment = Alignment.Top,
    ) {
        // A replied thread carries a dot on its topic icon.
        Box(contentAlignment = Alignment.TopStart) {
            HxIconWell(ticket.topicIcon)
            // Only the Replied status adds the dot. Every other status shows the bare topic icon.
            if (ticket.status == TicketStatus.Replied) {
                HxBadgeDot(Modifier.align(Alignment.TopEnd))
            }
        }
        // Big fonts move the status tag *under* the topic instead of squeezing it beside it.
        val statusBelow = LocalDensity.current.fontScale > LARGE_FONT_SCALE
        // The column takes all width left between the icon well and the chevron.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(HxSpace.xxs)) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(HxSpace.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f, fill = false) lets a long topic shrink to leave room for the tag
                // without stretching a short one, so the tag sits right after short topics. At
                // fontScale 1.3 (above 1.15) the tag moves below; at exactly 1.15 it stays beside
                // the topic.
                Text(
                    text = text(ticket.topic),
                    style = Hx.type.title,
                    color = c.textStrong,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f, fill = false),
                )
                if (!statusBelow) {
                    HxTag(text = text(ticket.status.label), tone = ticket.status.tone)
                }
            }
            // The optional snippet is cut to one ellipsized line.
            ticket.snippet?.let {
                Text(
                    text = it,
                    style = Hx.type.bodySmall,
                    color = c.textMuted,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // The bottom row is composed only when it has content. At fontScale 1.0 with a null
            // ageMillis, no row is added.
            if (statusBelow || ticket.ageMillis != null) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(HxSpace.sm),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    if (statusBelow) {
                        HxTag(text = text(ticket.status.label), tone = ticket.status.tone)
                    }
                    ticket.ageMillis?.let {
                        Text(
                            text = HxFormat.relative(it, lang),
                            style = Hx.type.caption,
                            color = c.textMuted,
                        )
                    }
                }
            }
        }
        // The row opens the thread, so it carries a chevron.
        Icon(
            imageVector = HxIcons.chevron,
            contentDescription = null,
            modifier = Modifier.align(Alignment.CenterVertically).size(HxSize.icon),
            tint = c.textFaint,
        )
    }
}
