/*
 * Builds the connect screen's top bar, service chip, notification bell, location pill and live
 * stats strip as stateless composables that report taps through callbacks. The visible text and
 * accessibility descriptions are resolved against currentLanguage during composition, and the
 * clickable pieces give screen readers one spoken description built from the same copy. Bell is
 * the only piece with remembered logic: it keeps the last unread count it saw, so it swings only
 * when the count rises from zero. LiveStrip formats each nullable stat once, then hands the text
 * and the raw number to LiveCell. LiveCell splits the text with splitUnit so the number can roll
 * apart from its unit.
 */
package com.veldario.vpn.ui.connect

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow

import com.veldario.vpn.ui.connection.LatencyGrade
import com.veldario.vpn.ui.copy.AppCopy
import com.veldario.vpn.ui.copy.currentLanguage
import com.veldario.vpn.ui.copy.HxFormat
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.VeldarioMotion
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxFlag
import com.veldario.vpn.ui.design.HxIconButton
import com.veldario.vpn.ui.design.HxIcons
import com.veldario.vpn.ui.design.HxRollingText
import com.veldario.vpn.ui.design.HxServiceRing
import com.veldario.vpn.ui.design.HxShapes
import com.veldario.vpn.ui.design.HxSharedKeys
import com.veldario.vpn.ui.design.HxSize
import com.veldario.vpn.ui.design.HxSkeleton
import com.veldario.vpn.ui.design.HxSpace
import com.veldario.vpn.ui.design.HxStatusDot
import com.veldario.vpn.ui.design.HxTone
import com.veldario.vpn.ui.design.hxGlass
import com.veldario.vpn.ui.design.hxPressScale
import com.veldario.vpn.ui.design.hxSharedElement
import com.veldario.vpn.ui.design.rememberHxHaptics
import com.veldario.vpn.ui.locations.ConfigShareCopy
import com.veldario.vpn.ui.model.LiveStats
import com.veldario.vpn.ui.model.LocationSummary
import com.veldario.vpn.ui.model.ServiceSummary

/**
 * Top bar row. The leading slot shows the service chip when a service is known, a skeleton only
 * while loading, and nothing otherwise. The report button and the bell always follow at the end.
 * onOpenReport defaults to a no-op lambda, and when it is null the button still renders but its
 * tap invokes nothing.
 */
@Composable
internal fun ConnectTopBar(
    service: ServiceSummary?,
    loading: Boolean,
    unread: Int,
    onOpenService: () -> Unit,
    onOpenNotifications: () -> Unit,
    onOpenReport: (() -> Unit)? = {},
) {
    Row(
        modifier = Modifier.fillMaxWidth().height(HxSize.topBar),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // service is checked first, so a known service shows its chip even while loading is still
        // true.
        if (service != null) {
            ServiceChip(service, onClick = onOpenService)
        } else if (loading) {
            // The skeleton is three leading tiles wide and button-small high. It shares the
            // "connect_placeholder" test tag with LocationPillPlaceholder.
            HxSkeleton(
                modifier = Modifier.width(HxSize.leadingTile * 3).height(HxSize.buttonSmall).testTag("connect_placeholder"),
                shape = HxShapes.pill,
            )
        }
        // The weighted spacer takes all leftover width, which keeps the report button and bell
        // pinned to the end whether the leading slot is filled or empty.
        Spacer(Modifier.weight(1f))
        HxIconButton(
            icon = HxIcons.report,
            contentDescription = text(AppCopy.connectionReport),
            onClick = { onOpenReport?.invoke() },
            tint = Hx.colors.textMuted,
            testTag = "connect_report_button",
        )
        // Bell gets the raw unread count and derives both its badge visibility and its swing from
        // it.
        Bell(unread = unread, onClick = onOpenNotifications)
    }
}

/** Service chip: usage ring plus localized time/data labels; tap opens the account. */
@Composable
internal fun ServiceChip(
    service: ServiceSummary,
    onClick: () -> Unit,
) {
    val lang = currentLanguage
    val press = remember { MutableInteractionSource() }
    val time = service.timeLabel.resolve(lang)
    val data = service.dataLabel.resolve(lang)
    // The time and data labels are each resolved first and then joined into the single visible
    // line, so the chip shows both in one Text.
    val label = HxFormat.join(listOf(time, data), lang)
    // A Verified service keeps the normal text colour, while any other tone tints the label. Tone
    // changes fade through animateColorAsState instead of jumping.
    val ink by animateColorAsState(
        targetValue = if (service.tone == HxTone.Verified) Hx.colors.text else Hx.colors.tone(service.tone),
        animationSpec = VeldarioMotion.short(),
        label = "serviceChipInk",
    )

    // clip comes before clickable, so the ripple stays inside the pill shape. Padding comes after
    // clickable, so the padded area is tappable too.
    Row(
        modifier =
            Modifier
                .testTag("connect_service_chip")
                .heightIn(min = HxSize.touch)
                .hxPressScale(press)
                .hxGlass(HxShapes.pill)
                .clip(HxShapes.pill)
                .clickable(
                    interactionSource = press,
                    indication = ripple(color = Hx.colors.accent),
                    role = Role.Button,
                    onClickLabel = text(ConnectCopy.openAccount),
                    onClick = onClick,
                ).semantics(mergeDescendants = false) {
                    // The description is built from the unresolved time and data labels passed
                    // through with() and resolved in the same language. It is not built from the
                    // joined visible string.
                    contentDescription =
                        ConnectCopy.serviceDescription
                            .with("time" to service.timeLabel, "data" to service.dataLabel)
                            .resolve(lang)
                }.padding(start = HxSpace.xs, top = HxSpace.xs, end = HxSpace.md, bottom = HxSpace.xs),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(HxSpace.sm),
    ) {
        // The ring draws the data and time fractions in the service tone. Its shared-element key
        // "service-ring" pairs it with any element elsewhere that uses the same key.
        HxServiceRing(
            dataFraction = service.dataFraction,
            timeFraction = service.timeFraction,
            tone = service.tone,
            modifier = Modifier.hxSharedElement("service-ring"),
            size = HxSize.iconLarge + HxSpace.xs,
        )
        // Long localized labels are cut to one line with an ellipsis, so the chip keeps the height
        // of a single label line.
        Text(
            text = label,
            style = Hx.type.label,
            color = ink,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Notification bell with an unread badge, plus one swing when notifications first arrive.
 */
@Composable
internal fun Bell(
    unread: Int,
    onClick: () -> Unit,
) {
    val motion = Hx.motion
    val lang = currentLanguage
    // One swing when notifications arrive (0 → some), skipped under reduced motion.
    val swing = remember { Animatable(0f) }
    // seen starts at the first unread value. A count that is already positive on first composition
    // therefore gives arrived false and does not swing.
    var seen by remember { mutableIntStateOf(unread) }
    // The effect restarts on each change of unread, cancelling any swing still running. A
    // cancelled run never reaches the seen update, so the next run still compares against the
    // older value.
    LaunchedEffect(unread) {
        // Worked cases: 0 → 3 swings; 3 → 5 does not; 5 → 0 does not but sets seen to 0, so a
        // later 0 → 1 swings again.
        val arrived = seen == 0 && unread > 0
        if (arrived && !motion.reduceMotion) {
            // Snapping to 0 clears any angle left by an interrupted swing before the new one
            // starts.
            swing.snapTo(0f)
            // The start and target are both 0°, so all the motion comes from the keyframes. The
            // angle goes 16° at 90 ms, −13° at 210, 8° at 340, −4° at 470 and back to 0° at 750,
            // which is a decaying swing.
            swing.animateTo(
                targetValue = 0f,
                animationSpec =
                    keyframes {
                        durationMillis = 750
                        16f at 90
                        -13f at 210
                        8f at 340
                        -4f at 470
                        0f at 750
                    },
            )
        }
        // seen is updated even when reduced motion skips the animation, so the next comparison
        // uses the current count.
        seen = unread
    }
    Box(contentAlignment = Alignment.Center) {
        HxIconButton(
            icon = HxIcons.bell,
            contentDescription =
                if (unread > 0) {
                    // With unread mail, the spoken label carries the count through the "count"
                    // argument. Otherwise it falls back to the generic notifications label.
                    ConnectCopy.notificationsUnread.with("count" to unread).resolve(lang)
                } else {
                    AppCopy.notifications.resolve(lang)
                },
            onClick = onClick,
            modifier =
                Modifier.graphicsLayer {
                    // swing.value is read inside the graphicsLayer block, so animation frames
                    // update only the layer and do not recompose the button.
                    rotationZ = swing.value
                    transformOrigin = TransformOrigin(0.5f, 0.2f) // pivot near the top of the bell.
                },
            testTag = "connect_bell",
        )
        // The dot scales and fades in and out with the unread state. It is aligned to the top end
        // and pushed inward by md padding so it sits over the bell glyph.
        AnimatedVisibility(
            visible = unread > 0,
            enter = scaleIn(animationSpec = VeldarioMotion.spatialHero()) + fadeIn(VeldarioMotion.short()),
            exit = scaleOut(animationSpec = VeldarioMotion.mediumOut()) + fadeOut(VeldarioMotion.short()),
            modifier = Modifier.align(Alignment.TopEnd).padding(top = HxSpace.md, end = HxSpace.md),
        ) {
            HxStatusDot(HxTone.Blocked)
        }
    }
}

/** The location pill: tap to choose a location, long-press for the smart choice when offered. */
@Composable
internal fun LocationPill(
    location: LocationSummary,
    liveTone: HxTone?,
    smartChoice: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    onShare: (() -> Unit)? = null,
) {
    val lang = currentLanguage
    val colors = Hx.colors
    val haptic = rememberHxHaptics()
    val press = remember { MutableInteractionSource() }
    // The subtitle is the best-route copy for an automatic location. Otherwise it is the your-pick
    // copy filled with the lane's label.
    val country = location.countryName.resolve(lang)
    val subtitle =
        if (location.automatic) {
            ConnectCopy.bestRoute.resolve(lang)
        } else {
            ConnectCopy.yourPick.with("route" to location.lane.label).resolve(lang)
        }
    // A live tone tints the flag ring. With no live tone (null), the ring falls back to
    // hairlineStrong.
    val ring by animateColorAsState(
        targetValue = liveTone?.let(colors::tone) ?: colors.hairlineStrong,
        animationSpec = VeldarioMotion.lightShift(),
        label = "pillFlagRing",
    )
    // Both labels are resolved here because the click modifier takes plain strings.
    val chooseLabel = text(ConnectCopy.chooseLocation)
    val smartLabel = text(ConnectCopy.smartChoice)
    // When smartChoice is false, both the long-click handler and its label are null, so long-press
    // is not offered and no haptic fires. When it is true, the haptic fires before onLongClick.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .heightIn(min = HxSize.buttonLarge + HxSpace.xs)
                .testTag("connect_location_pill")
                .hxPressScale(press, pressedScale = .98f)
                .hxGlass(HxShapes.pill)
                .clip(HxShapes.pill)
                .combinedClickable(
                    interactionSource = press,
                    indication = ripple(color = colors.accent),
                    role = Role.Button,
                    onClickLabel = chooseLabel,
                    onLongClickLabel = if (smartChoice) smartLabel else null,
                    onLongClick = if (smartChoice) { { haptic.longPress(); onLongClick() } } else null,
                    onClick = onClick,
                ).semantics(mergeDescendants = true) {
                    // Unlike the chip and strip, this merges descendants, so the flag and texts
                    // read as one node with this description.
                    contentDescription =
                        ConnectCopy.locationDescription
                            .with("country" to country, "route" to subtitle)
                            .resolve(lang)
                }
                .padding(start = HxSpace.sm, end = HxSpace.lg, top = HxSpace.sm, bottom = HxSpace.sm),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(HxSpace.md),
    ) {
        // The tone ring is drawn behind the flag, inset by its own stroke width.
        Box(
            modifier =
                Modifier
                    .size(HxSize.leadingTile)
                    .drawWithCache {
                        // The stroke is twice the hairline width, and the radius is half the tile
                        // minus the full stroke width. For example, a 40 px tile with a 2 px
                        // stroke gives radius 18, so the stroke spans 17–19 px and stays inside
                        // the tile.
                        val stroke = Stroke(width = HxSize.hairline.toPx() * 2f)
                        val radius = size.minDimension / 2f - stroke.width
                        onDrawBehind {
                            // ring is read inside onDrawBehind, so colour animation frames only
                            // redraw and do not rebuild the cached stroke.
                            drawCircle(ring, radius, style = stroke)
                        }
                    },
            contentAlignment = Alignment.Center,
        ) {
            // The flag's shared-element key comes from the country code, so matching flags on
            // other screens can transition into it.
            HxFlag(
                countryCode = location.countryCode,
                modifier = Modifier.hxSharedElement(HxSharedKeys.flag(location.countryCode)),
                size = HxSize.flag + HxSpace.xs,
            )
        }
        // The weighted column absorbs the leftover width. Long country names ellipsize instead of
        // pushing the share button and chevron out.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(
                text = country,
                style = Hx.type.title,
                color = colors.textStrong,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = subtitle,
                style = Hx.type.caption,
                color = colors.textMuted,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The share button appears only when a share callback is supplied.
        if (onShare != null) {
            HxIconButton(
                icon = HxIcons.share,
                contentDescription = text(ConfigShareCopy.title),
                onClick = onShare,
                tint = colors.textMuted,
                testTag = "connect_share_server",
            )
        }
        // The chevron is decorative (null description), because the row's own description already
        // covers it.
        Icon(
            imageVector = HxIcons.chevron,
            contentDescription = null,
            tint = colors.textFaint,
            modifier = Modifier.size(HxSize.icon),
        )
    }
}

/** Fixed-size placeholder shown in place of the location pill. */
@Composable
internal fun LocationPillPlaceholder() {
    // The height matches the pill's minimum height, so swapping the placeholder for a pill of that
    // minimum height keeps the layout still.
    HxSkeleton(
        modifier =
            Modifier
                .fillMaxWidth()
                .height(HxSize.buttonLarge + HxSpace.xs)
                .testTag("connect_placeholder"),
        shape = HxShapes.pill,
    )
}

/** The always-on glance: live throughput + round-trip ping; tap opens the dedicated report. */
@Composable
internal fun LiveStrip(
    live: LiveStats,
    grade: LatencyGrade,
    onClick: () -> Unit,
) {
    val lang = currentLanguage
    val colors = Hx.colors
    val press = remember { MutableInteractionSource() }
    // Each stat is nullable. A missing value stays null here instead of being formatted.
    val down = live.downloadBytesPerSecond?.let { HxFormat.speed(it, lang) }
    val up = live.uploadBytesPerSecond?.let { HxFormat.speed(it, lang) }
    val ping = live.pingMillis?.let { HxFormat.latency(it, lang) }
    // fallback appears only in the spoken description. The visible cells show a dash for missing
    // values instead.
    val fallback = ConnectCopy.notMeasured.resolve(lang)
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .testTag("connect_live_strip")
                .hxPressScale(press, pressedScale = .98f)
                .hxGlass(HxShapes.card)
                .clip(HxShapes.card)
                .clickable(
                    interactionSource = press,
                    indication = ripple(color = colors.accent),
                    role = Role.Button,
                    onClickLabel = text(ConnectCopy.openReport),
                    onClick = onClick,
                ).semantics(mergeDescendants = false) {
                    contentDescription =
                        ConnectCopy.liveDescription
                            .with("down" to (down ?: fallback), "up" to (up ?: fallback), "ping" to (ping ?: fallback))
                            .resolve(lang)
                }.padding(horizontal = HxSpace.sm, vertical = HxSpace.md),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // Each cell gets the formatted text for display and the raw value as a Double for the
        // rolling animation.
        LiveCell(
            HxIcons.down,
            ConnectCopy.download.resolve(lang),
            down,
            live.downloadBytesPerSecond?.toDouble(),
            colors.accent,
            "connect_live_down",
            sharedKey = "down",
        )
        LiveDivider()
        LiveCell(
            HxIcons.up,
            ConnectCopy.upload.resolve(lang),
            up,
            live.uploadBytesPerSecond?.toDouble(),
            colors.iceSoft,
            "connect_live_up",
            sharedKey = "up",
        )
        LiveDivider()
        // The ping icon and value follow the latency grade's tone. Download and upload pass no
        // valueTint, so their numbers stay textStrong.
        LiveCell(
            HxIcons.speed,
            ConnectCopy.ping.resolve(lang),
            ping,
            live.pingMillis?.toDouble(),
            colors.tone(grade.tone),
            "connect_live_ping",
            sharedKey = "ping",
            valueTint = grade.tone,
        )
        Icon(
            imageVector = HxIcons.chevron,
            contentDescription = null,
            tint = colors.textFaint,
            modifier = Modifier.size(HxSize.iconMedium),
        )
    }
}

/** A faint hairline between live-strip cells. */
@Composable
private fun LiveDivider() {
    // The divider is one hairline wide and as tall as a leading tile, matching the cells' visual
    // height.
    Box(Modifier.width(HxSize.hairline).height(HxSize.leadingTile).background(Hx.colors.hairline))
}

/**
 * Each cell takes equal weight in the row, so the three cells split the width evenly before the
 * chevron.
 */
@Composable
private fun RowScope.LiveCell(
    icon: ImageVector,
    label: String,
    value: String?,
    numeric: Double?,
    iconTint: Color,
    tag: String,
    sharedKey: String,
    valueTint: HxTone? = null,
) {
    val colors = Hx.colors
    // Split "12.4 MB/s" / "43 ms" into number and unit, so the number rolls (tnum) while the unit
    // label sits beside it.
    val (number, unit) = splitUnit(value)
    // A null, Idle or Verified tint keeps the number textStrong. Any other tone colours it, with
    // the change animated.
    val ink by animateColorAsState(
        targetValue =
            when (valueTint) {
                null, HxTone.Idle, HxTone.Verified -> {
                    colors.textStrong
                }

                else -> {
                    colors.tone(valueTint)
                }
            },
        animationSpec = VeldarioMotion.short(),
        label = "liveCellInk",
    )
    // The empty clearAndSetSemantics removes the cell's icon and texts from accessibility, because
    // LiveStrip's description already speaks them.
    Column(
        modifier =
            Modifier
                .weight(1f)
                .testTag(tag)
                .clearAndSetSemantics { },
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(HxSpace.xxs),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(HxSpace.xs),
        ) {
            Icon(icon, contentDescription = null, tint = iconTint, modifier = Modifier.size(HxSize.iconSmall))
            Text(label, style = Hx.type.caption, color = colors.textMuted, maxLines = 1)
        }
        // The number row carries the cell's shared key ("down", "up" or "ping") for shared-element
        // transitions.
        Row(
            modifier = Modifier.hxSharedElement(sharedKey),
            verticalAlignment = Alignment.Bottom,
            horizontalArrangement = Arrangement.spacedBy(HxSpace.xs),
        ) {
            // A missing number shows an em dash in the faint colour. numericValue stays null then.
            HxRollingText(
                text = number ?: "—",
                numericValue = numeric,
                style = LiveNumberStyle(),
                color = if (number == null) colors.textFaint else ink,
            )
            // The unit is drawn only when splitUnit found one. It is nudged up slightly so it sits
            // near the bottom-aligned number's baseline.
            if (unit != null) {
                Text(
                    unit,
                    modifier = Modifier.padding(bottom = HxSpace.xxs),
                    style = Hx.type.caption,
                    color = colors.textMuted,
                    maxLines = 1,
                )
            }
        }
    }
}

/**
 * Tabular figures give every digit the same width, so rolling digits don't make the number's width
 * jitter.
 */
@Composable
private fun LiveNumberStyle(): TextStyle = Hx.type.titleLarge.copy(fontFeatureSettings = "tnum")

/**
 * Splits at the first space. "12.4 MB/s" gives ("12.4", "MB/s"), "1 2 3" gives ("1", "2 3"),
 * "fast" gives ("fast", null), and " ms" has its gap at 0, so it returns (" ms", null). A null
 * input yields (null, null).
 */
fun splitUnit(value: String?): Pair<String?, String?> {
    if (value == null) return null to null
    val gap = value.indexOf(' ')
    return if (gap <= 0) value to null else value.substring(0, gap) to value.substring(gap + 1)
}
