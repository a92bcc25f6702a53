package com.veldario.vpn.ui.account

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection

import com.veldario.vpn.ui.copy.AppLanguage
import com.veldario.vpn.ui.copy.Copy
import com.veldario.vpn.ui.copy.HxFormat
import com.veldario.vpn.ui.copy.currentLanguage
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.VeldarioMotion
import com.veldario.vpn.ui.design.HxButton
import com.veldario.vpn.ui.design.HxButtonSize
import com.veldario.vpn.ui.design.HxButtonStyle
import com.veldario.vpn.ui.design.HxColors
import com.veldario.vpn.ui.design.HxIcons
import com.veldario.vpn.ui.design.HxLevel
import com.veldario.vpn.ui.design.HxRollingText
import com.veldario.vpn.ui.design.HxServiceRing
import com.veldario.vpn.ui.design.HxShapes
import com.veldario.vpn.ui.design.HxSize
import com.veldario.vpn.ui.design.HxSpace
import com.veldario.vpn.ui.design.HxTone
import com.veldario.vpn.ui.design.hxSharedBounds
import com.veldario.vpn.ui.design.hxSurface
import com.veldario.vpn.ui.model.ServiceSummary

import kotlinx.coroutines.delay

/** Diameter floor for the readout to take its display weight + state caption. */
private val RING_DISPLAY_MIN = HxSize.heroTouch + HxSpace.giant

/** Diameter floor for the unit caption under the readout. */
private val RING_UNIT_MIN = HxSize.heroTouch + HxSpace.lg

// --- Service ring derivation ------------------------------------------------

/** Colour of the data hand: the accent for calm tones, the tone's own colour otherwise. */
internal fun HxColors.ringData(tone: HxTone): Color =
    if (tone == HxTone.Verified || tone == HxTone.Working || tone == HxTone.Idle) accent
    else tone(tone)

/** Colour of the time arc, softened to 70% alpha. */
internal fun HxColors.ringTime(tone: HxTone): Color =
    if (tone == HxTone.Verified || tone == HxTone.Working || tone == HxTone.Idle) iceSoft.copy(alpha = 0.7f)
    else tone(tone).copy(alpha = 0.7f)

/**
 * What the service ring shows. [number] is the centre text and [numeric] feeds the
 * rolling readout; [unit] is the caption beneath. [locked] means no value fits the
 * centre (disabled / expired / out of data) — the ring draws a lock.
 */
internal data class RingReading(
    val number: String?,
    val numeric: Double?,
    val unit: String,
    val locked: Boolean,
)

/** One reading of how long service remains. */
internal fun ServiceSummary.reading(lang: AppLanguage): RingReading {
    // Only English picks a singular unit; every other language uses the plural copy whatever the
    // count.
    val en = lang == AppLanguage.En
    val days = daysLeft
    val hours = hoursLeft
    val bytes = dataLeftBytes
    return when {
        // Order matters: disabled wins over expired, and both win over any remaining time or data.
        disabled -> RingReading(null, null, AccountCopy.statusDisabled.resolve(lang), true)
        expired -> RingReading(null, null, AccountCopy.statusExpired.resolve(lang), true)
        // Remaining time outranks the data checks, so a service with days left shows days even
        // when outOfData is set. Negative days skip both time branches and fall through to the
        // data checks.
        days != null && days > 0 -> RingReading(
            HxFormat.number(days, lang), days.toDouble(),
            (if (en && days == 1L) AccountCopy.unitDay else AccountCopy.unitDays).resolve(lang),
            false,
        )
        // Only reached when days is exactly 0. For example, 0 days and 5 hours reads "5" with the
        // hours unit. With hours null, the data branches decide instead.
        days == 0L && hours != null -> RingReading(
            HxFormat.number(hours, lang), hours.toDouble(),
            (if (en && hours == 1L) AccountCopy.unitHour else AccountCopy.unitHours).resolve(lang),
            false,
        )
        outOfData -> RingReading(null, null, AccountCopy.statusOutOfData.resolve(lang), true)
        // Reached only when no time reading applies and the service is not out of data.
        bytes != null -> RingReading(
            HxFormat.dataSize(bytes, lang), bytes.toDouble(),
            AccountCopy.unitData.resolve(lang), false,
        )
        // Nothing measured: lead with ∞ rather than leaving a blank hole.
        else -> RingReading("∞", null, AccountCopy.unlimited.resolve(lang), false)
    }
}

/** Time and data labels joined, spoken in place of the ring. */
internal fun ServiceSummary.ringDescription(lang: AppLanguage): String =
    HxFormat.join(listOf(timeLabel.resolve(lang), dataLabel.resolve(lang)), lang)

/**
 * The account-service donut at [size] dp: data hand, time arc, centre readout, and
 * sub-label, with a text description for assistive tech. [sharedKey] makes the ring a
 * shared element.
 */
@Composable
internal fun ServiceRing(
    service: ServiceSummary,
    modifier: Modifier = Modifier,
    size: Dp = HxSize.heroTouch * 2,
    stroke: Dp = HxSpace.sm,
    sharedKey: Any? = null,
) {
    val lang = currentLanguage
    val colors = Hx.colors

    val reading = service.reading(lang)

    // Compact rings collapse to the centre reading: the sub-label collides past a point.
    val showUnit = size >= RING_UNIT_MIN
    // The readout steps down with the ring's diameter.
    val numberStyle = when {
        // The first matching floor wins, so these checks must stay ordered from the largest floor
        // down.
        size >= RING_DISPLAY_MIN -> Hx.type.display
        size >= RING_UNIT_MIN -> Hx.type.headline
        size >= HxSize.heroTouch - HxSpace.sm -> Hx.type.title
        else -> Hx.type.label
    }

    val dataFraction = service.dataFraction
    val timeFraction = service.timeFraction
    val tone = service.tone
    val sharedMod = if (sharedKey != null) Modifier.hxSharedBounds(sharedKey) else Modifier
    // clearAndSetSemantics drops the icon and rolling text from the accessibility tree, so only
    // the joined time and data description is spoken.
    Box(
        modifier
            .then(sharedMod)
            .clearAndSetSemantics { contentDescription = service.ringDescription(lang) },
        contentAlignment = Alignment.Center,
    ) {
        HxServiceRing(
            dataFraction = dataFraction,
            timeFraction = timeFraction,
            tone = tone,
            size = size,
            stroke = stroke,
        )
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            if (reading.locked) {
                // No description here because the parent Box replaces all child semantics.
                Icon(
                    HxIcons.lock,
                    null,
                    Modifier.size(if (showUnit) HxSize.icon else HxSize.iconMedium),
                    colors.tone(tone),
                )
                // The locked caption needs the display floor, which is stricter than showUnit.
                if (size >= RING_DISPLAY_MIN) {
                    Text(
                        text = reading.unit,
                        style = Hx.type.caption,
                        color = colors.tone(tone),
                        textAlign = TextAlign.Center,
                        maxLines = 1,
                    )
                }
            } else {
                // Long readouts drop to the title weight so they fit inside the track.
                val centre = reading.number ?: ""
                // For example, "12.5 GB" has 7 characters and drops to title when the unit shows.
                // "∞" and short counts keep the size-based style.
                HxRollingText(
                    text = centre,
                    numericValue = reading.numeric,
                    style = if (centre.length > 4 && showUnit) Hx.type.title else numberStyle,
                    color = colors.textStrong,
                )
                if (showUnit) {
                    Text(
                        text = reading.unit,
                        style = Hx.type.caption,
                        color = colors.textMuted,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}

// --- Summary atoms ----------------------------------------------------------

/** The hand→reading key as a disc. */
@Composable
internal fun LegendDot(color: Color, modifier: Modifier = Modifier) {
    Box(modifier.size(HxSize.dot).drawBehind { drawCircle(color) })
}

/** A summary reading: a coloured key plus a counted value, the number carrying the weight. */
@Composable
internal fun StatTile(
    label: String,
    value: String,
    numericValue: Double?,
    dot: Color,
    modifier: Modifier = Modifier,
    supporting: String? = null,
    valueColor: Color = Hx.colors.textStrong,
) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(HxSpace.xxs)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(HxSpace.sm)) {
            LegendDot(dot)
            Text(
                label,
                style = Hx.type.caption,
                color = Hx.colors.textMuted,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        HxRollingText(
            text = value,
            numericValue = numericValue,
            style = Hx.type.title,
            color = valueColor,
        )
        if (supporting != null) {
            Text(supporting, style = Hx.type.caption, color = Hx.colors.textFaint, maxLines = 1)
        }
    }
}

// --- Steps ------------------------------------------------------------------

/**
 * Numbered steps joined by a vertical rail. The rail is drawn behind the column rather
 * than placed as a child, so it spans the column's own bounds.
 */
@Composable
internal fun StepList(steps: List<String>, modifier: Modifier = Modifier, testTag: String? = null) {
    val colors = Hx.colors
    val lang = currentLanguage
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    val dotSize = HxSize.flag
    val density = LocalDensity.current
    // The tag goes on the caller's modifier before fillMaxWidth, so it marks the whole list.
    val tagged = if (testTag != null) modifier.testTag(testTag) else modifier
    Column(
        tagged.fillMaxWidth().drawWithCache {
            // The rail runs down the flag column, half a flag in from each end.
            val half = with(density) { dotSize.toPx() } / 2f
            // In RTL the flag column sits at the right edge, so the rail moves there too.
            val cx = if (rtl) size.width - half else half
            val top = half
            val bottom = size.height - half
            val rail = Brush.verticalGradient(
                listOf(colors.hairlineStrong, colors.hairline),
                startY = top,
                endY = bottom,
            )
            // 1.5 times the hairline, so the rail reads slightly heavier than the dot borders.
            val weight = with(density) { HxSize.hairline.toPx() } * 1.5f
            onDrawBehind {
                // A single step draws no rail, since there is no second flag to join.
                if (steps.size > 1) {
                    drawLine(
                        brush = rail,
                        start = Offset(cx, top),
                        end = Offset(cx, bottom),
                        strokeWidth = weight,
                    )
                }
            }
        },
        verticalArrangement = Arrangement.spacedBy(HxSpace.md),
    ) {
        steps.forEachIndexed { index, step ->
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(HxSpace.md)) {
                Box(
                    Modifier
                        .size(dotSize)
                        .background(colors.surface2, HxShapes.pill)
                        .border(HxSize.hairline, colors.accent.copy(alpha = 0.55f), HxShapes.pill),
                    contentAlignment = Alignment.Center,
                ) {
                    // Numbering is 1-based and formatted for the current language.
                    Text(HxFormat.number((index + 1).toLong(), lang), style = Hx.type.label, color = colors.accentText)
                }
                Text(step, style = Hx.type.body, color = colors.text, modifier = Modifier.weight(1f))
            }
        }
    }
}

/** A raised card with an optional tone glow at its top edge. */
@Composable
internal fun GlowCard(
    tone: HxTone?,
    modifier: Modifier = Modifier,
    shape: Shape = HxShapes.card,
    strongEdge: Boolean = false,
    contentPadding: PaddingValues = PaddingValues(HxSpace.lg),
    testTag: String? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val colors = Hx.colors
    // Verified and Idle glow in the accent, other tones in their own colour; no tone, no glow.
    val glow = when (tone) {
        null -> null
        HxTone.Verified, HxTone.Idle -> colors.accent
        else -> colors.tone(tone)
    }
    // The tag goes on the surface itself, so finders see the card's own bounds.
    val tagged = if (testTag != null) modifier.testTag(testTag) else modifier
    // Modifier order matters here. The clip sits before the glow so the gradient stays inside the
    // shape. Padding comes last so the glow spans the whole card rather than the padded area.
    Column(
        tagged
            .fillMaxWidth()
            .hxSurface(level = HxLevel.Raised, shape = shape, strongEdge = strongEdge)
            .clip(shape)
            .drawWithCache {
                // The glow is centred on the top edge and fades from 16% alpha to transparent. For
                // example, a 300×200 px card gets a 210 px radius.
                val glowBrush = glow?.let {
                    Brush.radialGradient(
                        colors = listOf(it.copy(alpha = 0.16f), Color.Transparent),
                        center = Offset(size.width / 2f, 0f),
                        radius = size.maxDimension * 0.7f,
                    )
                }
                onDrawBehind {
                    if (glowBrush != null) drawRect(glowBrush)
                }
            }
            .padding(contentPadding),
    ) { content() }
}

// --- Cascade entrance (first-screen reveal) ---------------------------------

// Items past this index appear without the entrance animation.
private const val ENTRANCE_MAX_ITEMS = 8

// Delay between consecutive items of the cascade.
private const val ENTRANCE_STAGGER_MS = 45L

/**
 * Fade-rise by [index], once per [play]. Past the cascade cap, or when motion policy
 * disallows staggering, the modifier is returned untouched.
 */
@Composable
internal fun Modifier.hxEntrance(index: Int, play: Boolean): Modifier {
    val motion = Hx.motion
    // On early return no animation state is created, and the item draws at full alpha in place.
    if (!play || !motion.allowStagger || index >= ENTRANCE_MAX_ITEMS) return this
    // Starts at 0, so the item stays invisible until its delay ends.
    val progress = remember { Animatable(0f) }
    // Keyed on Unit, so it runs once per time this call enters composition. A later change of
    // index does not restart it.
    LaunchedEffect(Unit) {
        // Index 0 starts at once, and index 7 waits 315 ms. The last animated item therefore
        // finishes 715 ms after the first composition.
        delay(index * ENTRANCE_STAGGER_MS)
        progress.animateTo(1f, tween(400, easing = VeldarioMotion.emphasizedDecelerate))
    }
    // The rise distance in pixels, read from the current density.
    val shiftPx = with(LocalDensity.current) { HxSpace.lg.toPx() }
    // progress is read inside the layer block, so each frame updates the layer without
    // recomposing.
    return graphicsLayer {
        alpha = progress.value
        translationY = (1f - progress.value) * shiftPx
    }
}

/**
 * True on the first composition of the calling screen only. The flag is kept in saved
 * state, so returning to the screen or rotating does not replay the entrance.
 */
@Composable
internal fun rememberFirstVisit(): Boolean {
    // Kept in saved state, so it survives rotation and a return to the screen.
    var fresh by rememberSaveable { mutableStateOf(true) }
    // Captures the flag at first composition. It stays true for this composition's lifetime even
    // after the saved flag flips.
    val play = remember { fresh }
    // Clears the saved flag once composed, so any restored instance reads false.
    LaunchedEffect(Unit) { fresh = false }
    return play
}

// One-or-many labels with the count filled in.
internal fun routesLabel(count: Int): Copy =
    if (count == 1) AccountCopy.routesOne else AccountCopy.routesMany.with("count" to count)
/**
 * Same rule as routesLabel: only a count of 1 takes the singular, and 0 takes the many form.
 */
internal fun subscriptionsLabel(count: Int): Copy =
    if (count == 1) AccountCopy.subscriptionsOne else AccountCopy.subscriptionsMany.with("count" to count)

/** Status read as glyph + centred word, so raw-Canvas rings stay a11y-safe. */
@Composable
internal fun ServiceSummary.statusWord(): String = text(verdict().word)

/**
 * Time · data(left / total) for a service — a plan row's facts line and a subscription
 * card's unnamed header both want it.
 */
@Composable
internal fun ServiceSummary.facts(): String {
    val lang = currentLanguage
    // Builds the same joined string as ringDescription.
    return HxFormat.join(listOf(timeLabel.resolve(lang), dataLabel.resolve(lang)), lang)
}

// How long the confirmed label stays before reverting.
private const val CONFIRM_HOLD_MS = 1200L

/** A one-shot action that confirms by morphing ITS OWN label, not by popping a Snackbar. */
@Composable
internal fun ConfirmingButton(
    label: String,
    doneLabel: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    style: HxButtonStyle = HxButtonStyle.Tonal,
    size: HxButtonSize = HxButtonSize.Medium,
    icon: ImageVector? = HxIcons.copy,
    testTag: String? = null,
) {
    var done by remember { mutableStateOf(false) }
    // Reverts to the plain label after a short hold.
    LaunchedEffect(done) {
        // The effect is keyed on done, so each switch to true starts one hold. A second click
        // while confirmed leaves done unchanged, so the hold does not restart, but onClick still
        // runs.
        if (done) {
            delay(CONFIRM_HOLD_MS)
            done = false
        }
    }
    val motion = Hx.motion
    // Both label states compose during the swap transition, each with the same testTag.
    AnimatedContent(
        targetState = done,
        transitionSpec = { VeldarioMotion.statusSwap(motion) },
        label = "confirmingButton",
        modifier = modifier,
    ) { confirmed ->
        HxButton(
            text = if (confirmed) doneLabel else label,
            onClick = {
                onClick()
                done = true
            },
            modifier = Modifier.fillMaxWidth(),
            style = style,
            size = size,
            // Swap the action icon for a check once the button has acted.
            leadingIcon = if (confirmed) HxIcons.check else icon,
            testTag = testTag,
        )
    }
}
