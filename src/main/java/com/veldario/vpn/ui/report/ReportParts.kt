/*
 * Builds the pieces of a verification report screen: a staggered entrance animation, check rows
 * whose verdict lands after a per-row delay, metric cells with rolling values, and rows of the
 * event journal. rememberEntrance produces one 0-to-1 clock that callers pass to Modifier.entrance
 * along with each block's index, so that blocks appear in sequence. CheckRow runs its own landing
 * animation and shows a pending state until that animation passes halfway. VerdictMark animates
 * between verdict glyphs and uses RingMark to draw the pending and off states. All text is
 * resolved against currentLanguage, and each row or cell is announced to accessibility services as
 * a single description.
 */
package com.veldario.vpn.ui.report

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import com.veldario.vpn.ui.connect.splitUnit
import com.veldario.vpn.ui.copy.HxFormat
import com.veldario.vpn.ui.copy.currentLanguage
import com.veldario.vpn.ui.design.VeldarioMotion
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxIcons
import com.veldario.vpn.ui.design.HxIconWell
import com.veldario.vpn.ui.design.HxListRow
import com.veldario.vpn.ui.design.HxRollingText
import com.veldario.vpn.ui.design.HxSize
import com.veldario.vpn.ui.design.HxSpace
import com.veldario.vpn.ui.design.HxStatusDot
import com.veldario.vpn.ui.design.HxTone
import com.veldario.vpn.ui.design.MotionPolicy
import com.veldario.vpn.ui.design.hxSharedElement

/**
 * Duration of the whole shared entrance clock, in milliseconds.
 */
private const val ENTRANCE_MILLIS = 720
/**
 * Delay on the clock between consecutive indices, so block 2 starts at 0.14.
 */
private const val ENTRANCE_STEP = 0.07f
/**
 * The share of the clock over which one block goes from hidden to fully shown.
 */
private const val ENTRANCE_SPAN = 0.5f

/**
 * A shared entrance clock running from 0 to 1, used to stagger blocks as they rise and fade in.
 * Under reduced motion the clock starts at 1, so every block is simply shown.
 */
@Composable
fun rememberEntrance(policy: MotionPolicy): State<Float> {
    // The value is remembered without keys, so the starting point is fixed at the first
    // composition and a later policy change does not restart it.
    val clock = remember {
        Animatable(if (policy.reduceMotion) 1f else 0f)
    }
    // This effect runs once. Under reduced motion the clock already sits at 1, so the animateTo
    // call has nothing to animate.
    LaunchedEffect(Unit) {
        clock.animateTo(1f, tween(ENTRANCE_MILLIS, easing = VeldarioMotion.emphasizedDecelerate))
    }
    return clock.asState()
}

/**
 * Block 3 starts at 0.21. At a clock value of 0.46, progress is (0.46 − 0.21) / 0.5 = 0.5, giving
 * half alpha and half the rise. Indices are capped at 7, which starts at 0.49 and finishes at
 * 0.99, so every block is in place by the end of the clock. The clock is read inside the layer
 * block, so each tick updates only the layer.
 */
fun Modifier.entrance(clock: State<Float>, index: Int, rise: Dp): Modifier = graphicsLayer {
    val start = (index.coerceAtMost(7) * ENTRANCE_STEP)
    val progress = ((clock.value - start) / ENTRANCE_SPAN).coerceIn(0f, 1f)
    alpha = progress
    translationY = (1f - progress) * rise.toPx()
}

/**
 * Picks the leading icon for the check. The when covers each of the four kinds.
 */
private fun CheckKind.icon(): ImageVector =
    when (this) {
        CheckKind.Tunnel -> HxIcons.lock
        CheckKind.Exit -> HxIcons.gate
        CheckKind.IranianApps -> HxIcons.routeDirect
        CheckKind.Speed -> HxIcons.speed
    }

/**
 * One line in the verification board. While a check runs, and until its staggered landing has
 * passed halfway, the row shows a pending verdict; then the real verdict and detail take over.
 * A check that is off is shown settled from the start.
 */
@Composable
fun CheckRow(
    check: ReportCheck,
    index: Int,
    checking: Boolean,
    policy: MotionPolicy,
    onClick: (() -> Unit)?,
) {
    val language = currentLanguage
    val colors = Hx.colors

    // Rows under reduced motion and rows whose check is off start at 1, so they never flash the
    // pending state.
    val landed = remember { Animatable(if (policy.reduceMotion || check.verdict == CheckVerdict.Off) 1f else 0f) }
    // A new verdict, a new run or a policy change restarts this effect. While a check is running,
    // the row snaps back to pending. After it finishes, the landing is delayed by 140 + index ×
    // 150 ms: row 2 waits 440 ms and then takes 200 ms to land, so rows land one after another.
    LaunchedEffect(check.verdict, checking, policy.reduceMotion) {
        when {
            checking -> landed.snapTo(0f)
            policy.reduceMotion || check.verdict == CheckVerdict.Off -> landed.snapTo(1f)
            else -> landed.animateTo(1f, tween(200, delayMillis = 140 + index * 150))
        }
    }
    // Wrapping the threshold in derivedStateOf means the row recomposes only when the 0.5 line is
    // crossed, not on every animation frame.
    val settled by remember { derivedStateOf { landed.value >= 0.5f } }

    // Testing !checking here matters on the first frame of a new run. On that frame landed can
    // still be 1 until the effect snaps it back, and this check keeps the old verdict from
    // showing.
    val shown = if (settled && !checking) check.verdict else CheckVerdict.Pending
    val detail = when {
        settled && !checking -> check.detail.resolve(language)
        else -> ReportCopy.verdictPending.resolve(language) + "…"
    }
    // Screen readers hear the same title, verdict word and detail that are displayed, including
    // the pending text.
    val description = HxFormat.join(
        listOf(check.kind.title.resolve(language), shown.word.resolve(language), detail),
        language,
    )

    // The chevron and the click label appear only when onClick is given. The label is always the
    // openIranApps copy.
    HxListRow(
        title = check.kind.title.resolve(language),
        subtitle = detail,
        leading = {
            HxIconWell(
                icon = check.kind.icon(),
                tint = if (shown.tone == HxTone.Idle) colors.textFaint else colors.tone(shown.tone),
                background = colors.toneSoft(shown.tone),
            )
        },
        trailing = { VerdictMark(shown, policy, ReportTags.verdict(check.kind)) },
        modifier = Modifier.semantics(mergeDescendants = true) { contentDescription = description },
        showChevron = onClick != null,
        onClick = onClick,
        onClickLabel = onClick?.let { ReportCopy.openIranApps.resolve(language) },
        testTag = ReportTags.check(check.kind),
    )
}

/**
 * The verdict as a glyph: an icon for pass, warn and fail, a drawn ring for pending and off.
 * It is hidden from accessibility, since the row's description already speaks the verdict.
 */
@Composable
private fun VerdictMark(verdict: CheckVerdict, policy: MotionPolicy, tag: String) {
    val colors = Hx.colors
    // Crossfades when the verdict changes. Under reduced motion this is a plain 150 ms fade.
    // Otherwise the new glyph scales up from 40% while fading in, and the old one fades out.
    AnimatedContent(
        targetState = verdict,
        transitionSpec = {
            if (policy.reduceMotion) {
                fadeIn(tween(150)) togetherWith fadeOut(tween(150))
            } else {
                (scaleIn(VeldarioMotion.spatialHero(), initialScale = 0.4f) + fadeIn(VeldarioMotion.short())) togetherWith
                    fadeOut(VeldarioMotion.mediumOut())
            }
        },
        label = "reportVerdict",
        modifier = Modifier
            .testTag(tag)
            .clearAndSetSemantics {},
    ) { state ->
        Box(Modifier.size(HxSize.icon), contentAlignment = Alignment.Center) {
            // Pass, warn and fail use icons in the verified, caution and alert colours. Pending is
            // a solid ring in the working colour, and off is a barred ring in the faint colour.
            when (state) {
                CheckVerdict.Pass -> Icon(HxIcons.checkCircle, null, Modifier.size(HxSize.icon), colors.verified)
                CheckVerdict.Warn -> Icon(HxIcons.warning, null, Modifier.size(HxSize.icon), colors.caution)
                CheckVerdict.Fail -> Icon(HxIcons.error, null, Modifier.size(HxSize.icon), colors.alert)
                CheckVerdict.Pending -> RingMark(colors.working, dashed = false)
                CheckVerdict.Off -> RingMark(colors.textFaint, dashed = true)
            }
        }
    }
}

/** A drawn ring with a centre dot, or with a bar across it when dashed. */
@Composable
private fun RingMark(ink: Color, dashed: Boolean) {
    Box(
        Modifier
            .size(HxSize.iconMedium)
            .drawWithCache {
                // drawWithCache builds the stroke only when the size changes. The stroke is twice
                // the hairline width.
                val stroke = Stroke(width = HxSize.hairline.toPx() * 2f)
                onDrawBehind {
                    // The radius is pulled in by a full stroke width so the ring stays inside the
                    // box. In a 20 px box with a 2 px stroke, the radius is 8 and the outer edge
                    // reaches 9 px from the centre.
                    drawCircle(ink, radius = size.minDimension / 2f - stroke.width, style = stroke)
                    if (dashed) {
                        // The bar runs across the middle 40% of the width at mid-height.
                        drawLine(
                            ink,
                            Offset(size.width * 0.3f, size.height / 2f),
                            Offset(size.width * 0.7f, size.height / 2f),
                            strokeWidth = stroke.width,
                        )
                    } else {
                        // The centre dot has a radius of 1.2 stroke widths.
                        drawCircle(ink, radius = stroke.width * 1.2f)
                    }
                }
            },
    )
}

/**
 * One metric cell: an icon naming the quantity, a label, and the value in the display style,
 * shown as rolling text with its unit beside it.
 */
@Composable
fun RowScope.ReportMetric(
    icon: ImageVector,
    label: String,
    value: String?,
    numeric: Double?,
    iconTint: Color,
    sharedKey: String,
    valueInk: Color = Hx.colors.textStrong,
) {
    val colors = Hx.colors
    // Either part can be null. A null number is shown as a dash, and a null unit adds no unit
    // text.
    val (number, unit) = splitUnit(value)
    // One spoken description per cell instead of separate icon, label, number and unit.
    Column(
        modifier = Modifier
            .weight(1f)
            .clearAndSetSemantics { contentDescription = metricDescription(label, value) },
        verticalArrangement = Arrangement.spacedBy(HxSpace.xxs),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(HxSpace.xs),
        ) {
            Icon(icon, null, Modifier.size(HxSize.iconSmall), iconTint)
            Text(label, style = Hx.type.caption, color = colors.textMuted, maxLines = 1)
        }
        // The number and its unit sit in one row, aligned to the bottom.
        Row(
            modifier = Modifier.hxSharedElement(sharedKey),
            verticalAlignment = Alignment.Bottom,
            horizontalArrangement = Arrangement.spacedBy(HxSpace.xs),
        ) {
            // With no value, a faint dash stands in for the number.
            HxRollingText(
                text = number ?: "—",
                numericValue = numeric,
                style = metricStyle(),
                color = if (number == null) colors.textFaint else valueInk,
            )
            // The small bottom padding lifts the caption-sized unit against the larger number
            // beside it.
            if (unit != null) {
                Text(
                    unit,
                    style = Hx.type.caption,
                    color = colors.textMuted,
                    maxLines = 1,
                    modifier = Modifier.padding(bottom = HxSpace.xxs),
                )
            }
        }
    }
}

/** The cell's spoken form: just the label when nothing was measured. */
private fun metricDescription(label: String, value: String?): String =
    if (value == null) label else "$label: $value"

/** Tabular numerals, so a value does not change width when a digit rolls past. */
@Composable
private fun metricStyle(): TextStyle = Hx.type.titleLarge.copy(fontFeatureSettings = "tnum")

/**
 * One row of the verification journal: the event's status dot, what happened, and how long ago.
 */
@Composable
fun EventRow(event: ReportEvent, nowMillis: Long) {
    val language = currentLanguage
    val colors = Hx.colors
    // Merging descendants makes the dot, title, reason and time read as one item.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .semantics(mergeDescendants = true) {}
            .padding(horizontal = HxSpace.md, vertical = HxSpace.sm),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(HxSpace.md),
    ) {
        HxStatusDot(event.kind.tone)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
            Text(
                event.title.resolve(language),
                style = Hx.type.bodyStrong,
                color = colors.text,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // An event without a reason shows its title alone.
            event.reason?.let {
                Text(
                    it.resolve(language),
                    style = Hx.type.bodySmall,
                    color = colors.textMuted,
                    maxLines = 2,
                )
            }
        }
        // The elapsed time is nowMillis minus the event time. An event 90 000 ms old gets the
        // relative text for 90 seconds. The text changes only when the caller recomposes with a
        // new nowMillis.
        Text(
            HxFormat.relative(nowMillis - event.atMillis, language),
            style = Hx.type.caption,
            color = colors.textFaint,
            maxLines = 1,
        )
    }
}
