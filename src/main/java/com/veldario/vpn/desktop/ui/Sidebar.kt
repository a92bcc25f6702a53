/*
 * Draws the desktop navigation column from a read-only SidebarState and reports every click
 * through the matching SidebarActions callback, so section, language and collapse changes all
 * happen in the caller. Sidebar stacks the brand toggle, the route rows from sidebarItems, an
 * optional update chip, the connection and plan capsules and a bottom row, with a weighted spacer
 * splitting top from bottom. The collapsed flag is passed to each child, which lays itself out
 * again, while only the outer width animates. A row is selected when its route equals
 * state.section. The only state kept here is animation and hover state.
 */
package com.veldario.vpn.desktop.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

import com.veldario.vpn.brand.brandEn
import com.veldario.vpn.brand.brandFa
import com.veldario.vpn.ui.account.ServiceRing
import com.veldario.vpn.ui.connection.ConnectionCopy
import com.veldario.vpn.ui.connection.ConnectionStatus
import com.veldario.vpn.ui.copy.AppCopy
import com.veldario.vpn.ui.copy.AppLanguage
import com.veldario.vpn.ui.copy.HxFormat
import com.veldario.vpn.ui.copy.currentLanguage
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxBadgeDot
import com.veldario.vpn.ui.design.HxFlag
import com.veldario.vpn.ui.design.HxIcons
import com.veldario.vpn.ui.design.HxLevel
import com.veldario.vpn.ui.design.HxShapes
import com.veldario.vpn.ui.design.HxSize
import com.veldario.vpn.ui.design.HxSpace
import com.veldario.vpn.ui.design.HxStatusDot
import com.veldario.vpn.ui.design.HxTone
import com.veldario.vpn.ui.design.HxWingBadge
import com.veldario.vpn.ui.design.HxWordmark
import com.veldario.vpn.ui.design.hxSurface
import com.veldario.vpn.ui.model.LocationSummary
import com.veldario.vpn.ui.model.ServiceSummary

/** Expanded sidebar width. */
val SidebarWidth = 252.dp

/** Collapsed rail width. */
val SidebarRailWidth = 80.dp

/**
 * The rail's five entries, top to bottom. Settings and Help route to the
 * Account sub-sections.
 */
fun sidebarItems(unread: Int, supportUnread: Boolean = false): List<SidebarItem> =
    listOf(
        SidebarItem("connect", AppCopy.tabConnect, HxIcons.connect, SidebarTags.item("connect")),
        SidebarItem("locations", AppCopy.tabLocations, HxIcons.locations, SidebarTags.item("locations")),
        SidebarItem("account", AppCopy.tabAccount, HxIcons.account, SidebarTags.item("account"), badge = unread),
        SidebarItem("account/settings", DesktopCopy.sectionSettings, HxIcons.settings, SidebarTags.item("settings")),
        SidebarItem("account/help", DesktopCopy.sectionHelp, HxIcons.help, SidebarTags.item("help"), dot = supportUnread),
    )

/**
 * The desktop navigation rail: brand, the five sections, the update chip, the
 * connection and service capsules, and the language and notification row.
 * Collapses to a narrow rail.
 */
@Composable
fun Sidebar(
    state: SidebarState,
    actions: SidebarActions,
    modifier: Modifier = Modifier,
) {
    // Read once here and captured by the drawBehind lambda below, so the hairline follows the
    // theme colours of this composition.
    val colors = Hx.colors
    // Eases over 220 ms between 80dp and 252dp each time state.collapsed flips. Children read the
    // flag directly, so their contents switch at once while only this width moves.
    val width by animateDpAsState(
        targetValue = if (state.collapsed) SidebarRailWidth else SidebarWidth,
        animationSpec = tween(220),
        label = "sidebarWidth",
    )
    // drawBehind comes before padding in the chain, so the hairline is drawn on the full unpadded
    // bounds at the outer edge.
    Column(
        modifier
            .testTag("desktop_sidebar")
            .width(width)
            .fillMaxHeight()
            .background(colors.bgDeep)
            .drawBehind {
                // A single hairline on the content-facing edge.
                val x = if (layoutDirection == LayoutDirection.Rtl) 0f else size.width - 1f
                // At 252px wide in left-to-right, x is 251, giving a 1px rect down the right edge.
                // In right-to-left, x is 0, which puts the line on the left, the side facing the
                // content.
                drawRect(colors.hairline, Offset(x, 0f), Size(1f, size.height))
            }
            .padding(horizontal = HxSpace.md, vertical = HxSpace.lg),
    ) {
        // The whole brand row is the collapse toggle, so the rail never needs a separate button.
        Brand(state.collapsed, actions.onToggleCollapsed)
        Spacer(Modifier.height(HxSpace.xxl))
        // The list is rebuilt on each recomposition, so a new unread count or support flag shows
        // up on the next frame.
        for (item in sidebarItems(state.unreadNotifications, state.supportUnread)) {
            // Exact string match: with state.section set to "account/settings", only the settings
            // row is marked and "account" is not, even though the route looks nested.
            val selected = item.route == state.section
            // The lambda captures this loop's item, so each row reports its own route.
            NavItem(item, selected, state.collapsed, { actions.onSection(item.route) })
            Spacer(Modifier.height(HxSpace.xs))
        }
        // The weighted spacer takes all leftover height and pins everything after it to the
        // bottom. This only works because the column fills the height.
        Spacer(Modifier.weight(1f))
        // The chip and its gap are both skipped when no update is flagged, so no space is left
        // behind.
        if (state.updateAvailable) {
            UpdateChip(state.collapsed, actions.onUpdate)
            Spacer(Modifier.height(HxSpace.sm))
        }
        StatusCapsule(state.status, state.location, state.collapsed, actions.onStatus)
        // With no service, the capsule and the spacer before it are both left out.
        state.service?.let { service ->
            Spacer(Modifier.height(HxSpace.sm))
            ServiceCapsule(service, state.collapsed, actions.onService)
        }
        Spacer(Modifier.height(HxSpace.md))
        BottomRow(state, actions)
    }
}

/** Wing + wordmark + version; toggles collapse. */
@Composable
private fun Brand(collapsed: Boolean, onToggle: () -> Unit) {
    val lang = currentLanguage
    // The label names what the next click will do: expand while collapsed, collapse while
    // expanded.
    val toggleLabel =
        if (collapsed) DesktopCopy.expandSidebar.resolve(lang) else DesktopCopy.collapseSidebar.resolve(lang)
    Row(
        Modifier
            .fillMaxWidth()
            .clip(HxShapes.control)
            .clickable(role = Role.Button, onClickLabel = toggleLabel, onClick = onToggle)
            .testTag("desktop_sidebar_collapse")
            .padding(HxSpace.xs),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(HxSpace.md),
    ) {
        // The badge stays in both modes and is the only brand element left on the narrow rail. Its
        // description is the brand name in the current language.
        HxWingBadge(size = 40.dp, contentDescription = if (lang == AppLanguage.Fa) brandFa else brandEn)
        // Fades in over 160 ms and out over 90 ms, so the text clears quickly while the width is
        // still shrinking.
        AnimatedVisibility(
            visible = !collapsed,
            enter = fadeIn(tween(160)),
            exit = fadeOut(tween(90)),
        ) {
            Column {
                // Uses currentLanguage rather than the state's language field, like the badge
                // description above.
                HxWordmark(if (lang == AppLanguage.Fa) brandFa else brandEn)
                Text(
                    text = HxFormat.ltr("v3.0.2 \u00b7 Windows"),
                    color = Hx.colors.textFaint,
                    style = Hx.type.caption,
                    maxLines = 1,
                )
            }
        }
    }
}

/** One navigation row: icon, label and a 3dp start-edge bar on the active item. */
@Composable
private fun NavItem(
    item: SidebarItem,
    selected: Boolean,
    collapsed: Boolean,
    onClick: () -> Unit,
) {
    val colors = Hx.colors
    // Hover tints every item; the tint fades in rather than snapping.
    val interaction = remember { MutableInteractionSource() }
    // The same interaction source is given to hoverable and clickable below, so hover tracking and
    // the click share one stream.
    val hovered by interaction.collectIsHoveredAsState()
    // Selected wins over hovered: hovering the active row keeps accentSoft, and only inactive rows
    // take surface1. Colour changes fade over 140 ms.
    val fill = animateColorAsState(
        targetValue = when {
            selected -> colors.accentSoft
            hovered -> colors.surface1
            else -> Color.Transparent
        },
        animationSpec = tween(140),
        label = "navFill",
    ).value
    // Text colour uses the same priority as the fill but switches at once, without animation.
    val ink = when {
        selected -> colors.accentText
        hovered -> colors.textStrong
        else -> colors.text
    }
    // clip runs before background and drawBehind, so both the fill and the start bar are cut to
    // the control shape.
    Row(
        Modifier
            .fillMaxWidth()
            .height(HxSize.touch)
            .testTag(item.testTag)
            .semantics { this.selected = selected }
            .clip(HxShapes.control)
            .background(fill, HxShapes.control)
            .drawBehind {
                // Only the selected row draws the bar. The other rows do nothing in this lambda.
                if (selected) {
                    // The bar marks the reading-start edge, so it mirrors.
                    val bar = 3.dp.toPx()
                    // The bar is inset 12dp from the top and from the bottom. For a 48dp row it
                    // spans the middle 24dp.
                    val inset = 12.dp.toPx()
                    // In left-to-right the bar sits at x 0. In right-to-left it sits at width
                    // minus 3dp, flush with the right edge.
                    val x = if (layoutDirection == LayoutDirection.Rtl) size.width - bar else 0f
                    drawRoundRect(
                        color = colors.accent,
                        topLeft = Offset(x, inset),
                        size = Size(bar, size.height - inset * 2),
                        cornerRadius = CornerRadius(bar),
                    )
                }
            }
            .hoverable(interaction)
            .clickable(
                interactionSource = interaction,
                // No ripple: the fill and the bar carry the feedback.
                indication = null,
                role = Role.Tab,
                onClick = onClick,
            )
            .padding(horizontal = HxSpace.md),
        horizontalArrangement = if (collapsed) Arrangement.Center else Arrangement.spacedBy(HxSpace.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The Box lets the badge dot overlay the icon's top-end corner without taking space in the
        // row.
        Box {
            // A description is set only when collapsed, because the visible label Text names the
            // row when expanded. The icon turns accent when selected and otherwise follows the
            // text colour.
            Icon(
                imageVector = item.icon,
                contentDescription = if (collapsed) item.label.text() else null,
                modifier = Modifier.size(HxSize.icon),
                tint = if (selected) colors.accent else ink,
            )
            // A positive count or the dot flag both give the same bare dot on the icon. The number
            // itself appears only in the expanded pill below.
            if (item.badge > 0 || item.dot) {
                // Only dot-flagged rows, which sidebarItems sets only for help, get the extra tag
                // from SidebarTags.dot.
                HxBadgeDot(
                    Modifier
                        .align(Alignment.TopEnd)
                        // A bare dot carries its own test tag.
                        .then(
                            if (item.dot) Modifier.testTag(SidebarTags.dot(item.route)) else Modifier,
                        ),
                )
            }
        }
        // When collapsed, the label and the count pill are both left out, so the row holds just
        // the centred icon.
        if (!collapsed) {
            Text(
                text = item.label.text(),
                modifier = Modifier.weight(1f),
                color = ink,
                style = Hx.type.label,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // A zero or negative count draws no pill. A count of 5 shows as 5, written in the
            // numerals of the current language.
            if (item.badge > 0) {
                Text(
                    text = HxFormat.number(item.badge.toLong(), currentLanguage),
                    modifier =
                        Modifier
                            .clip(HxShapes.pill)
                            .background(colors.accent)
                            .padding(horizontal = HxSpace.sm, vertical = HxSpace.xxs),
                    color = colors.onIce,
                    style = Hx.type.caption,
                )
            }
        }
    }
}

/**
 * The live connection capsule: status dot, phase line and exit country.
 * Collapsed, it shows the flag with the status dot on it.
 */
@Composable
private fun StatusCapsule(
    status: ConnectionStatus,
    location: LocationSummary?,
    collapsed: Boolean,
    onClick: () -> Unit,
) {
    val colors = Hx.colors
    // The copy for the phase line is chosen from the whole status, while the tone and busy flag
    // come from its fields.
    val copy = ConnectionCopy.of(status)
    val tone = status.tone
    // A busy state makes each status dot below pulse, in both layouts.
    val busy = status.state.isBusy
    Row(
        Modifier
            .fillMaxWidth()
            .testTag("desktop_sidebar_status")
            .hxSurface(HxLevel.Raised, HxShapes.control)
            .clip(HxShapes.control)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = HxSpace.md, vertical = HxSpace.sm),
        horizontalArrangement = if (collapsed) Arrangement.Center else Arrangement.spacedBy(HxSpace.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (collapsed) {
            // With a flag, the status dot sits on its corner.
            if (location != null && location.countryCode.isNotBlank()) {
                Box {
                    HxFlag(location.countryCode, size = HxSize.icon)
                    // The dot is aligned to the flag's bottom-end corner inside the Box, so it
                    // overlaps the flag.
                    HxStatusDot(tone, Modifier.align(Alignment.BottomEnd), pulsing = busy)
                }
            } else {
                HxStatusDot(tone, pulsing = busy)
            }
        } else {
            HxStatusDot(tone, pulsing = busy)
            Column(Modifier.weight(1f)) {
                // Idle titles use the strong neutral text colour. Every other tone is drawn in its
                // own tone colour.
                Text(
                    text = copy.title.text(),
                    color = if (tone == HxTone.Idle) colors.textStrong else colors.tone(tone),
                    style = Hx.type.label,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // A location with a blank code still shows its country name here, but the trailing
                // flag below is skipped.
                if (location != null) {
                    Text(
                        text = location.countryName.text(),
                        color = colors.textMuted,
                        style = Hx.type.caption,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            if (location != null && location.countryCode.isNotBlank()) {
                HxFlag(location.countryCode, size = HxSize.icon)
            }
        }
    }
}

/**
 * The active-plan capsule: the [ServiceRing] beside the service name and its
 * time and data readouts.
 */
@Composable
private fun ServiceCapsule(
    service: ServiceSummary,
    collapsed: Boolean,
    onClick: () -> Unit,
) {
    val colors = Hx.colors
    Row(
        Modifier
            .fillMaxWidth()
            .testTag("desktop_sidebar_service")
            .clip(HxShapes.control)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = HxSpace.sm, vertical = HxSpace.xs),
        horizontalArrangement = if (collapsed) Arrangement.Center else Arrangement.spacedBy(HxSpace.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The ring is drawn in both modes, so the plan stays visible on the narrow rail.
        ServiceRing(service, size = 36.dp)
        if (!collapsed) {
            Column(Modifier.weight(1f)) {
                Text(
                    text = service.name,
                    color = colors.textStrong,
                    style = Hx.type.caption,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Time and data labels go through HxFormat.join with the current language rather
                // than being joined by hand.
                Text(
                    text = HxFormat.join(listOf(service.timeLabel.text(), service.dataLabel.text()), currentLanguage),
                    // Verified reads muted; any other tone takes its own hue.
                    color = if (service.tone == HxTone.Verified) colors.textMuted else colors.tone(service.tone),
                    style = Hx.type.caption,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/** A tonal chip announcing an available update; the label hides when collapsed. */
@Composable
private fun UpdateChip(
    collapsed: Boolean,
    onClick: () -> Unit,
) {
    val colors = Hx.colors
    Row(
        Modifier
            .fillMaxWidth()
            .clip(HxShapes.control)
            .background(colors.accentSoft, HxShapes.control)
            .border(HxSize.hairline, colors.hairlineStrong, HxShapes.control)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = HxSpace.md, vertical = HxSpace.sm),
        horizontalArrangement = if (collapsed) Arrangement.Center else Arrangement.spacedBy(HxSpace.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is always drawn. When collapsed it is all the chip shows.
        Icon(
            imageVector = HxIcons.update,
            contentDescription = null,
            modifier = Modifier.size(HxSize.iconMedium),
            tint = colors.accent,
        )
        // Collapsed hides the text, and Center arrangement leaves the icon alone in the middle.
        if (!collapsed) {
            Text(
                text = DesktopCopy.updateAvailable.text(),
                color = colors.accentText,
                style = Hx.type.label,
                maxLines = 1,
            )
        }
    }
}

/**
 * Bottom row: (expanded) the language chips, and the notification bell.
 */
@Composable
private fun BottomRow(
    state: SidebarState,
    actions: SidebarActions,
) {
    val colors = Hx.colors
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = if (state.collapsed) Arrangement.Center else Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (!state.collapsed) {
            Row(
                Modifier
                    .clip(HxShapes.pill)
                    .background(colors.surface1)
                    .padding(HxSpace.xxs),
                horizontalArrangement = Arrangement.spacedBy(HxSpace.xxs),
                verticalAlignment = Alignment.Top,
            ) {
                // Each chip is marked by comparing against state.language and only reports its
                // choice through onLanguage. The displayed language changes once the caller
                // updates state.
                LanguageChip("\u0641\u0627", state.language == AppLanguage.Fa) { actions.onLanguage(AppLanguage.Fa) }
                LanguageChip("EN", state.language == AppLanguage.En) { actions.onLanguage(AppLanguage.En) }
            }
        }
        // The bell shows whether or not the sidebar is collapsed. It carries its own click label
        // and test tag.
        Box(
            Modifier
                .size(HxSize.buttonSmall)
                .testTag("desktop_sidebar_bell")
                .clip(HxShapes.pill)
                .clickable(
                    role = Role.Button,
                    onClickLabel = DesktopCopy.notifications.text(),
                    onClick = actions.onNotifications,
                ),
            contentAlignment = Alignment.Center,
        ) {
            // The icon repeats the notifications text as its description, matching the click
            // label.
            Icon(
                HxIcons.bell,
                contentDescription = DesktopCopy.notifications.text(),
                modifier = Modifier.size(HxSize.iconMedium),
                tint = colors.textMuted,
            )
            // Only a dot is shown here, never the count. Any unread value above zero turns it on.
            if (state.unreadNotifications > 0) {
                // The inset keeps the dot inside the circle's corner.
                HxBadgeDot(Modifier.align(Alignment.TopEnd).padding(HxSpace.xs))
            }
        }
    }
}

/** A compact locale chip. */
@Composable
private fun LanguageChip(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val colors = Hx.colors
    // When selected, the fill is the accent with onIce text. Otherwise there is no fill and the
    // text is muted. RoundedCornerShape(50) means 50 percent corners, a pill that matches the
    // clip.
    Text(
        text = label,
        modifier =
            Modifier
                .clip(HxShapes.pill)
                .background(if (selected) colors.accent else Color.Transparent, RoundedCornerShape(50))
                .clickable(role = Role.RadioButton, onClick = onClick)
                .padding(horizontal = HxSpace.md, vertical = HxSpace.xs),
        color = if (selected) colors.onIce else colors.textMuted,
        style = Hx.type.caption,
    )
}
