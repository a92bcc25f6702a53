/*
 * Draws the Connect screen's hero card from a ConnectMain value: main.globe feeds the globe band
 * and the exit chip, and main.plate feeds the location plate underneath. GlobeCard stacks a globe
 * scope with two corner chips, a hairline, and the plate, which is left out when main.plate is
 * null. Plate turns its localized copy into strings with currentLanguage, puts a single click and
 * long-press target over the whole row, and animates only when the location identity changes.
 * MonoStyle and SCOPE_HEIGHT are file-level values shared by these composables.
 */
package com.veldario.vpn.ui.connect

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import com.veldario.vpn.ui.copy.HxFormat
import com.veldario.vpn.ui.copy.currentLanguage
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.VeldarioMotion
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxFlag
import com.veldario.vpn.ui.design.HxIconButton
import com.veldario.vpn.ui.design.HxIcons
import com.veldario.vpn.ui.design.HxShapes
import com.veldario.vpn.ui.design.HxSize
import com.veldario.vpn.ui.design.HxSpace
import com.veldario.vpn.ui.design.MotionPolicy
import com.veldario.vpn.ui.design.hxGlass
import com.veldario.vpn.ui.design.rememberHxHaptics
import com.veldario.vpn.ui.globe.GlobeCities
import com.veldario.vpn.ui.globe.GlobeCopy
import com.veldario.vpn.ui.globe.GlobeMode
import com.veldario.vpn.ui.globe.GlobeScope
import com.veldario.vpn.ui.locations.ConfigShareCopy

/**
 * The Connect screen's hero card: one glass surface holding the globe band
 * (with origin and exit corner chips) and, below a hairline, the location plate.
 *
 * [scopeHeight] defaults to [com.veldario.vpn.ui.design.HxSize.heroWing] x 0.8.
 * Tapping the plate calls [onOpenLocations]; long-press calls [onSmartChoice]
 * and is offered only when [smartChoice] is set.
 */
@Composable
fun GlobeCard(
    main: ConnectMain,
    policy: MotionPolicy,
    smartChoice: Boolean,
    onOpenLocations: () -> Unit,
    onSmartChoice: () -> Unit,
    onShare: (() -> Unit)?,
    modifier: Modifier = Modifier,
    scopeHeight: Dp = SCOPE_HEIGHT,
) {
    val colors = Hx.colors

    // The glass background comes first and the clip after it with the same card shape, so the
    // globe drawing and the plate ripple stay inside the rounded corners.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .testTag("connect_card")
            .hxGlass(HxShapes.card)
            .clip(HxShapes.card),
    ) {
        // The Box and the GlobeScope both take scopeHeight, which keeps the corner chips lined up
        // over the globe's own area.
        Box(modifier = Modifier.fillMaxWidth().height(scopeHeight)) {
            GlobeScope(
                main.globe,
                Modifier.fillMaxWidth().height(scopeHeight),
            )
            // The origin chip ignores main: it always shows "IR · " followed by the Tehran city
            // code.
            Corner(
                label = GlobeCopy.origin.text(),
                value = "IR · ${GlobeCities.TEHRAN.code}",
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(start = HxSpace.md, top = HxSpace.md),
            )
            // The exit chip shows the target only once connected.
            val exit = main.globe.target?.takeIf { main.globe.mode == GlobeMode.Connected }
            // There are three cases. When connected with a target, the chip shows the display
            // code, a middle dot, and the city code, with an em dash if GlobeCities.of finds no
            // city. While connecting it shows three spaced dots. In every other case, including
            // connected with a null target, it shows an em dash.
            val exitValue = exit?.let {
                "${ConnectMainModel.displayCode(it)} · ${GlobeCities.of(it)?.code ?: "\u2014"}"
            } ?: if (main.globe.mode == GlobeMode.Connecting) "\u00b7 \u00b7 \u00b7" else "\u2014"
            // With end = true the Corner column aligns its label and value to the end edge, which
            // matches its TopEnd placement.
            Corner(
                label = GlobeCopy.exit.text(),
                value = exitValue,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = HxSpace.md, end = HxSpace.md),
                end = true,
            )
        }

        Box(modifier = Modifier.fillMaxWidth().height(HxSize.hairline).background(colors.hairline))
        // The card shows the plate only when one is present; otherwise it ends at the hairline.
        main.plate?.let { Plate(it, policy, smartChoice, onOpenLocations, onSmartChoice, onShare) }
    }
}

/** One corner chip: a faint label over a mono value forced left-to-right. */
@Composable
private fun Corner(label: String, value: String, modifier: Modifier, end: Boolean = false) {
    val colors = Hx.colors
    // The alignment is applied to the column as a whole, so the label and the value share one
    // edge.
    Column(modifier = modifier, horizontalAlignment = if (end) Alignment.End else Alignment.Start) {
        Text(label, color = colors.textFaint, maxLines = 1, style = Hx.type.caption.copy(fontSize = 10.sp))
        Text(HxFormat.ltr(value), color = colors.textStrong, maxLines = 1, style = MonoStyle)
    }
}

/**
 * The location plate: tap opens the choices, long-press (only with [smartChoice])
 * runs [onLongClick]; the optional [PlateModel.detail] line sits below.
 */
@Composable
private fun Plate(
    plate: PlateModel,
    policy: MotionPolicy,
    smartChoice: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    onShare: (() -> Unit)?,
) {
    val lang = currentLanguage
    val colors = Hx.colors
    val haptics = rememberHxHaptics()
    // These strings are resolved from the current plate only for the merged accessibility
    // description. The animated row below resolves its own state's copy again, so an outgoing
    // plate still shows its own text during a swap.
    val title = plate.title.resolve(lang)
    val subtitle = plate.subtitle.resolve(lang)
    // One combinedClickable on the whole plate; the long-press exists only with SmartChoice.
    @OptIn(androidx.compose.foundation.ExperimentalFoundationApi::class)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("connect_location_pill")
            .combinedClickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = ripple(color = colors.accent),
                onClickLabel = ConnectCopy.chooseLocation.text(),
                role = Role.Button,
                onLongClickLabel = if (smartChoice) ConnectCopy.smartChoice.text() else null,
                onLongClick = if (smartChoice) {
                    {
                        // The haptic fires before the caller's action, so feedback arrives even if
                        // the callback starts slow work.
                        haptics.longPress()
                        onLongClick()
                    }
                } else {
                    // A null onLongClick, together with the null long-click label above, removes
                    // the long-press gesture and its accessibility action entirely.
                    null
                },
                onClick = onClick,
            )
            .semantics(mergeDescendants = true) {
                // Because of mergeDescendants, the child texts fold into this one node, and its
                // description fills the "country" and "route" slots with the resolved title and
                // subtitle.
                contentDescription = ConnectCopy.locationDescription.with(
                    "country" to title,
                    "route" to subtitle,
                ).resolve(lang)
            }
            .padding(
                start = HxSpace.md,
                top = HxSpace.sm,
                end = HxSpace.xs,
                bottom = HxSpace.md,
            ),
    ) {
        // Keyed on code and English title, so a new location animates with
        // VeldarioMotion.statusSwap.
        AnimatedContent(
            targetState = plate,
            transitionSpec = { VeldarioMotion.statusSwap(policy) },
            contentKey = { it.code + it.title.en },
            label = "plate",
        ) { p ->
            Row(horizontalArrangement = Arrangement.spacedBy(HxSpace.sm), verticalAlignment = Alignment.CenterVertically) {
                // The content key is code plus English title. For example, a plate whose millis
                // changes from 40 to 55 with the same code and title updates in place, while a new
                // code runs the statusSwap transition.
                if (p.flagCode != null) {
                    HxFlag(p.flagCode, size = HxSize.flag)
                } else {
                    // When there is no flag code, a bolt sits in an accent-tinted circle of flag
                    // size, so the code and text columns do not shift.
                    Box(
                        modifier = Modifier.size(HxSize.flag).clip(CircleShape).background(colors.accentSoft),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(HxIcons.bolt, null, Modifier.size(HxSize.iconSmall), tint = colors.accentText)
                    }
                }
                Text(HxFormat.ltr(p.code), color = colors.accentText, maxLines = 1, style = MonoStyle)
                // The weighted column takes the leftover width, so long titles and subtitles are
                // ellipsized instead of pushing the ping, share button and chevron off the row.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        p.title.resolve(lang),
                        color = colors.textStrong,
                        style = Hx.type.title,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        p.subtitle.resolve(lang),
                        color = colors.textMuted,
                        style = Hx.type.caption,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // The ping appears only when millis is non-null; a value of 48 renders as "48 ms"
                // in the mono style.
                p.millis?.let {
                    Text(
                        HxFormat.ltr("$it ms"),
                        color = colors.textStrong,
                        style = MonoStyle,
                        maxLines = 1,
                        modifier = Modifier.testTag("connect_live_ping"),
                    )
                }
                // No share button on the best-choice plate.
                if (onShare != null && !p.best) {
                    // The share button needs both a non-null onShare and a plate that is not
                    // marked best. It has its own click handler inside the plate's clickable area.
                    HxIconButton(
                        icon = HxIcons.share,
                        contentDescription = ConfigShareCopy.title.text(),
                        onClick = onShare,
                        tint = colors.textMuted,
                        testTag = "connect_share_server",
                    )
                }
                // The chevron is decorative and has a null content description; the plate's merged
                // description covers the row.
                Icon(HxIcons.chevron, null, Modifier.size(HxSize.icon), tint = colors.textFaint)
            }
        }
        // The detail line sits outside AnimatedContent and reads from plate rather than p, so it
        // switches at once without animating. It turns the verified color only when verifiedExit
        // is set.
        plate.detail?.let { detail ->
            Text(
                detail.resolve(lang),
                color = if (plate.verifiedExit) colors.verified else colors.textMuted,
                style = Hx.type.caption,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier
                    .padding(top = HxSpace.xs, end = HxSpace.sm)
                    // Stable test anchor; adds no live-region role.
                    .then(
                        if (plate.verifiedExit) {
                            // The test tag and the empty merged semantics node are added only for
                            // a verified exit; any other detail line gets a plain Modifier.
                            Modifier.testTag("connect_exit_line").semantics(mergeDescendants = true) { }
                        } else {
                            Modifier
                        },
                    ),
            )
        }
    }
}

/**
 * This style is shared by the corner values, the plate code and the ping text, so they all render
 * in the same semibold 12sp monospace.
 */
private val MonoStyle = TextStyle(
    fontFamily = FontFamily.Monospace,
    fontWeight = FontWeight.SemiBold,
    fontSize = 12.sp,
)

/** Height of the globe band (heroWing x .80). */
private val SCOPE_HEIGHT: Dp = HxSize.heroWing * 0.80f
