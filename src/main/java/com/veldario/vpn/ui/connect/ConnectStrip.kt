/*
 * Shows one connection status bar whose contents depend on the StripModel variant, in a box of
 * fixed height. ConnectStrip picks the variant and passes its callbacks down: cancel goes to
 * TryingLine, the action to the primary button, and opening the report to LiveTele. The throughput
 * samples are used only in the live variant, where SpeedChart draws them as a sparkline. Next to
 * it, Num cells show the timer from elapsedText and the formatted speeds. Every label is resolved
 * for currentLanguage at composition, so a language change is picked up on the next recomposition.
 */
package com.veldario.vpn.ui.connect

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import com.veldario.vpn.ui.copy.HxFormat
import com.veldario.vpn.ui.copy.currentLanguage
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxButtonSize
import com.veldario.vpn.ui.design.HxButtonStyle
import com.veldario.vpn.ui.design.HxButton
import com.veldario.vpn.ui.design.VeldarioMotion
import com.veldario.vpn.ui.design.HxShapes
import com.veldario.vpn.ui.design.HxSize
import com.veldario.vpn.ui.design.HxSpace
import com.veldario.vpn.ui.design.MotionPolicy
import com.veldario.vpn.ui.design.hxGlass
import com.veldario.vpn.ui.design.rememberLoopPermit

/** Shared height of every strip variant, so nothing jumps on swap. */
private val STRIP_HEIGHT = HxSize.rowTall

/**
 * The single status strip in the dock. It swaps its contents contextually
 * with the connection:
 *
 * - [StripModel.Plan]    → time left / data left cells.
 * - [StripModel.Action]  → a full-width **Primary** CTA.
 * - [StripModel.Trying]  → a single shimmer status line + small Cancel.
 * - [StripModel.Live]    → timer | live speed sparkline | ↓/↑ values.
 * - [StripModel.Empty]   → nothing.
 *
 * Swaps animate via [VeldarioMotion.statusSwap] (gated by [policy]).
 */
@Composable
fun ConnectStrip(
    strip: StripModel,
    throughput: List<Long>,
    policy: MotionPolicy,
    onCancel: () -> Unit,
    onAction: (MainAction) -> Unit,
    onOpenReport: () -> Unit
) {
    // The test tag sits on the AnimatedContent itself, so it stays on the node while the variants
    // swap underneath.
    val modifier = Modifier
        .fillMaxWidth()
        .testTag("connect_strip")
    // contentKey is the variant's class. A new Live instance with fresh speeds therefore updates
    // in place, and only a change such as Trying to Live runs the statusSwap transition.
    AnimatedContent(
        targetState = strip,
        modifier = modifier,
        transitionSpec = { VeldarioMotion.statusSwap(policy) },
        label = "connectStrip",
        contentKey = { (it::class) }
    ) { s ->
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(STRIP_HEIGHT),
            contentAlignment = Alignment.Center
        ) {
            // The Box around this when has the fixed strip height, so every branch gets the same
            // slot.
            when (s) {
                is StripModel.Plan -> PlanCells(s)
                is StripModel.Action ->
                    HxButton(
                        text = text(s.label),
                        onClick = { onAction(s.action) },
                        modifier = Modifier.fillMaxWidth(),
                        style = HxButtonStyle.Primary,
                        size = HxButtonSize.Large,
                        testTag = "connect_action_primary"
                    )
                is StripModel.Trying -> TryingLine(s, policy, onCancel)
                is StripModel.Live -> LiveTele(s, throughput, onOpenReport)
                // Empty draws nothing, but the surrounding Box still keeps the STRIP_HEIGHT space
                // reserved.
                StripModel.Empty -> Unit
            }
        }
    }
}

/** The plan's two data cells — time left / data left. */
@Composable
private fun PlanCells(plan: StripModel.Plan) {
    // The language is read once here and passed to every resolve and format call below, so all
    // strings in the cells agree.
    val lang = currentLanguage
    val svc = plan.service
    // The order of the checks matters. A null daysLeft means unlimited only when the expiry is
    // known. Otherwise the code falls back to hours, then to a dash.
    val days = when {
        // Example: daysLeft null and expiryUnknown false shows the unlimited text. If
        // expiryUnknown is true and hoursLeft is null, the result is "—".
        svc.daysLeft == null && !svc.expiryUnknown -> ConnectV3Copy.unlimited.resolve(lang)
        // Only a positive day count is shown in days. Zero days drops through to the hours branch.
        svc.daysLeft != null && svc.daysLeft > 0 -> HxFormat.days(svc.daysLeft, lang)
        // Example: daysLeft 0 with hoursLeft 5 is formatted as hours.
        svc.hoursLeft != null -> HxFormat.hours(svc.hoursLeft, lang)
        else -> "—"
    }
    // A null dataLeftBytes is treated as no data cap and shows the unlimited text, not a dash.
    val traffic = svc.dataLeftBytes?.let { HxFormat.dataSize(it, lang) }
        ?: ConnectV3Copy.unlimited.resolve(lang)
    // hxGlass is applied before clip, and both use the card shape, so the glass surface and the
    // clipped content share one outline.
    Row(
        modifier = Modifier
            .fillMaxSize()
            .hxGlass(HxShapes.card)
            .clip(HxShapes.card)
            .testTag("connect_plan_cells"),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Cell(label = ConnectV3Copy.timeLeft.resolve(lang), value = days)
        // A thin vertical divider, shorter than the strip, sits between the two cells, which share
        // the rest of the width.
        Box(
            Modifier
                .width(HxSize.hairline)
                .height(HxSpace.xxxl)
                .background(Hx.colors.hairline)
        )
        Cell(label = ConnectV3Copy.dataLeft.resolve(lang), value = traffic)
    }
}

/**
 * This is a RowScope extension so that weight(1f) can give each cell an equal share of the row.
 */
@Composable
private fun androidx.compose.foundation.layout.RowScope.Cell(
    label: String,
    value: String
) {
    // The label is one line with no ellipsis. The value is also one line but ellipsized, so a long
    // formatted size cannot wrap past the fixed strip height.
    Column(
        modifier = Modifier
            .weight(1f)
            .padding(horizontal = HxSpace.md),
        verticalArrangement = Arrangement.Center
    ) {
        Text(text = label, style = Hx.type.caption, color = Hx.colors.textFaint, maxLines = 1)
        Text(
            text = value,
            style = Hx.type.title,
            color = Hx.colors.textStrong,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/** The trying-phase single status line with a shimmer sweep + Cancel. */
@Composable
private fun TryingLine(t: StripModel.Trying, policy: MotionPolicy, onCancel: () -> Unit) {
    // The colors are captured once so the Canvas lambda below can use the accent without reading
    // the composition theme inside the draw scope.
    val c = Hx.colors
    Box(
        modifier = Modifier
            .fillMaxSize()
            .hxGlass(HxShapes.card)
            .clip(HxShapes.card)
            .testTag("connect_trying_line")
    ) {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(start = HxSpace.lg, end = HxSpace.xs),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // No contentKey is set here, so each new status line animates in. The Polite live
            // region on the text lets accessibility services announce each new line without
            // interrupting speech.
            AnimatedContent(
                targetState = t.line,
                modifier = Modifier.weight(1f),
                transitionSpec = { VeldarioMotion.statusSwap(policy) },
                label = "tryingLine"
            ) { line ->
                Text(
                    text = text(line),
                    style = Hx.type.body,
                    color = c.text,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite }
                )
            }
            // Cancel appears only when the model allows it. The text takes its natural width and
            // the status line fills the rest through weight(1f).
            if (t.cancellable) {
                // clip comes before clickable so the ripple stays inside the chip shape. The
                // padding comes after clickable, so the padded area counts toward the tap target.
                Text(
                    text = text(ConnectV3Copy.cancel),
                    style = Hx.type.label,
                    color = c.accentText,
                    modifier = Modifier
                        .clip(HxShapes.chip)
                        .clickable(role = Role.Button, onClick = onCancel)
                        .padding(horizontal = HxSpace.md, vertical = HxSpace.md)
                        .testTag("connect_cancel")
                )
            }
        }
        // Shimmer sweep, only while looping animation is permitted.
        if (rememberLoopPermit(wanted = true)) {
            // The infinite transition is created only inside the permit check, so no endless
            // animation runs when the permit is refused.
            val sweep = rememberInfiniteTransition("tryRun")
            // The run value goes from -0.6 to 1.6 in 1400 ms linearly and then restarts. With a
            // band half-width of 0.25, it starts at -0.85w to -0.35w and ends at 1.35w to 1.85w.
            // The sweep therefore enters and leaves fully off screen.
            val run by sweep.animateFloat(
                initialValue = -0.6f,
                targetValue = 1.6f,
                animationSpec = infiniteRepeatable(
                    animation = tween(1400, easing = LinearEasing),
                    repeatMode = RepeatMode.Restart
                ),
                label = "run"
            )
            val accent = c.accent
            Canvas(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(HxSpace.xxs)
                    .align(Alignment.BottomCenter)
            ) {
                // x is the center of the gradient band in pixels. drawRect fills the whole thin
                // canvas, and only the region near x shows the accent.
                val x = run * size.width
                drawRect(
                    Brush.horizontalGradient(
                        listOf(Color.Transparent, accent, Color.Transparent),
                        startX = x - size.width * 0.25f,
                        endX = x + size.width * 0.25f
                    )
                )
            }
        }
    }
}

/**
 * The live telemetry inline row: one compact bar — session timer, a tiny
 * throughput sparkline, and ↓/↑ speeds as inline captions. Tapping opens the
 * report.
 */
@Composable
private fun LiveTele(s: StripModel.Live, throughput: List<Long>, onOpenReport: () -> Unit) {
    // The speed and ping strings stay nullable so the visible cells and the spoken description can
    // fall back in different ways.
    val lang = currentLanguage
    val live = s.live
    val down = live.downloadBytesPerSecond?.let { HxFormat.speed(it, lang) }
    val up = live.uploadBytesPerSecond?.let { HxFormat.speed(it, lang) }
    val ping = live.pingMillis?.let { HxFormat.latency(it, lang) }
    val notMeasured = ConnectCopy.notMeasured.resolve(lang)
    // The spoken description fills in the not-measured text for any missing value, while the
    // visible cells show "—".
    val liveDescription = ConnectCopy.liveDescription.with(
        "down" to (down ?: notMeasured),
        "up" to (up ?: notMeasured),
        "ping" to (ping ?: notMeasured)
    ).resolve(lang)
    // The clickable row carries the description for the whole strip. clip comes before clickable
    // to bound the ripple, and padding comes last so it sits inside the glass card.
    Row(
        modifier = Modifier
            .fillMaxSize()
            .testTag("connect_live_strip")
            .hxGlass(HxShapes.card)
            .clip(HxShapes.card)
            .clickable(role = Role.Button, onClickLabel = text(ConnectCopy.openReport), onClick = onOpenReport)
            .semantics { contentDescription = liveDescription }
            .padding(horizontal = HxSpace.md),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(HxSpace.md)
    ) {
        // elapsedText is called only when a start time exists. Without one, nothing ticks and the
        // timer shows a dash.
        val elapsed = s.startedAtMillis?.let { elapsedText(it) }
        // The visible timer goes through HxFormat.ltr, while the spoken description below uses the
        // unwrapped elapsed text.
        val timer = elapsed?.let { HxFormat.ltr(it) } ?: "—"
        // TalkBack reads the merged timer cell as one description.
        val sessionLabel = ConnectV3Copy.session.resolve(lang)
        // The timer cell merges its children and sets its own description, unlike the speed cells.
        Num(
            sessionLabel,
            timer,
            modifier = Modifier.testTag("connect_timer").semantics(mergeDescendants = true) {
                contentDescription = ConnectCopy.timerDescription.with("time" to (elapsed ?: "—")).resolve(lang)
            }
        )
        // The sparkline takes every width left over after the three Num cells.
        SpeedChart(
            samples = throughput,
            modifier = Modifier
                .weight(1f)
                .height(HxSize.leadingTile)
        )
        // The download and upload cells clear their semantics because the row description already
        // reads both speeds. Leaving them would make them read twice.
        Num(
            ConnectCopy.download.resolve(lang),
            down ?: "—",
            Modifier.testTag("connect_live_down").clearAndSetSemantics { }
        )
        Num(
            ConnectCopy.upload.resolve(lang),
            up ?: "—",
            Modifier.testTag("connect_live_up").clearAndSetSemantics { }
        )
    }
}

/** Session time since [startedAtMillis], ticking once a second. */
@Composable
private fun elapsedText(startedAtMillis: Long): String {
    // Reading the ticker through a delegate makes this composable recompose when the ticker's
    // value changes, which the KDoc above describes as once a second.
    val now by rememberTicker(1_000L)
    // coerceAtLeast(0) keeps the duration from going negative if the start time is later than now.
    return HxFormat.duration((now - startedAtMillis).coerceAtLeast(0L), currentLanguage)
}

/**
 * At most 30 samples are plotted, so the x step is width/29 when the list is full.
 */
private const val SPEED_SPARK_MAX = 30

/** One inline telemetry cell: small label above a strong value. */
@Composable
private fun Num(
    label: String,
    value: String,
    modifier: Modifier = Modifier.clearAndSetSemantics { }
) {
    // By default a Num clears its semantics. Callers that pass their own modifier decide what
    // accessibility services read.
    Column(modifier = modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(label, style = Hx.type.caption, color = Hx.colors.textFaint, maxLines = 1)
        Text(
            value,
            style = Hx.type.bodyStrong,
            color = Hx.colors.textStrong,
            maxLines = 1
        )
    }
}

/** The tiny throughput sparkline (faint grid, one mini line + faint area,
 *  and a dot on the latest sample), drawn on a Canvas. */
@Composable
private fun SpeedChart(samples: List<Long>, modifier: Modifier) {
    val c = Hx.colors
    val line = c.accentText
    val fill = c.accent.copy(alpha = 0.16f)
    val grid = c.hairline
    // The chart is cleared from semantics, so it is purely visual. The row's description carries
    // the numbers.
    Canvas(modifier = modifier.clearAndSetSemantics { }) {
        // Two faint grid lines sit at one-third and two-thirds of the height, drawn even when
        // there is no data.
        for (i in 1..2) {
            val y = size.height * i / 3f
            drawLine(grid, start = Offset(0f, y), end = Offset(size.width, y), strokeWidth = 1f)
        }
        val data = samples.takeLast(SPEED_SPARK_MAX)
        // With fewer than two samples there is no line to draw, and the x step would divide by
        // zero. The method returns after drawing only the grid.
        if (data.size < 2) return@Canvas
        // Flooring max at 1 avoids dividing by zero when every sample is 0. Such data plots as a
        // flat line at the bottom.
        val max = data.max().coerceAtLeast(1L).toFloat()
        val path = Path()
        data.forEachIndexed { i, v ->
            val x = size.width * i / (data.size - 1)
            // This maps the ratio into a band with a 3 px bottom margin and a 5 px top margin.
            // Example: with height 40, a ratio of 0 gives y 37 and a ratio of 1 gives y 5.
            val y = (size.height - 3f) - (size.height - 8f) * (v / max).coerceIn(0f, 1f)
            if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        // The stroke is drawn before the path is closed. Otherwise the outline would also trace
        // the bottom edge and the closing segment.
        drawPath(path, color = line, style = Stroke(width = 1.6f * density, join = StrokeJoin.Round))
        // The same path is then extended to the bottom corners and closed, which makes the
        // translucent area under the line.
        path.lineTo(size.width, size.height)
        path.lineTo(0f, size.height)
        path.close()
        drawPath(path, fill)
        val last = data.last()
        // The y formula matches the one in the loop, so the dot lands exactly on the line's last
        // point.
        val y = (size.height - 3f) - (size.height - 8f) * (last / max).coerceIn(0f, 1f)
        // The center is inset by the radius of 2.5 dp so the dot stays fully inside the right
        // edge.
        drawCircle(Color.White, 2.5f * density, Offset(size.width - 2.5f * density, y))
    }
}
