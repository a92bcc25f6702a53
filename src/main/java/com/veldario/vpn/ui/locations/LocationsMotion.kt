package com.veldario.vpn.ui.locations

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.pulltorefresh.PullToRefreshDefaults
import androidx.compose.material3.pulltorefresh.PullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.VeldarioMotion
import com.veldario.vpn.ui.design.HxIcons
import com.veldario.vpn.ui.design.HxShapes
import com.veldario.vpn.ui.design.HxSize
import com.veldario.vpn.ui.design.HxSpace
import com.veldario.vpn.ui.design.hxGlass
import com.veldario.vpn.ui.design.rememberLoopPermit
import kotlin.math.cos
import kotlin.math.sin

/**
 * ENTRANCE_END_MS equals STAGGER_ROWS × STAGGER_STEP_MS + ROW_RISE_MS (8 × 30 + 380 = 620). The
 * entrance clock animates up to this value.
 */
private const val STAGGER_STEP_MS = 30f
private const val STAGGER_ROWS = 8

private const val ROW_RISE_MS = 380f
private const val ENTRANCE_END_MS = 620f

/**
 * Remembers an entrance clock for [key]. The entrance plays once per saved state;
 * when stagger is not allowed the clock starts already finished.
 */
@Composable
fun rememberEntranceClock(key: Any?): EntranceClock {
    val motion = Hx.motion
    var played by rememberSaveable(key) { mutableStateOf(false) }
    val elapsed = remember(key) {
        // Starting at the end value makes the LaunchedEffect skip the animation. A saved replay,
        // or a motion setting without stagger, shows the rows settled at once.
        Animatable(if (played || !motion.allowStagger) ENTRANCE_END_MS else 0f)
    }
    LaunchedEffect(key) {
        // A clock that started finished never animates, but it is still marked played below.
        if (elapsed.value < ENTRANCE_END_MS) {
            elapsed.animateTo(
                targetValue = ENTRANCE_END_MS,
                animationSpec = tween(durationMillis = ENTRANCE_END_MS.toInt(), easing = LinearEasing),
            )
        }
        // Mark the entrance as played so it is not replayed.
        played = true
    }
    // Keyed on the Animatable, so a new key yields a new clock rather than a stale one.
    return remember(elapsed) { EntranceClock(elapsed) }
}

/** Fades the row in and raises it by [rise] as it lands. */
fun Modifier.entrance(clock: EntranceClock, index: Int, rise: Dp = HxSpace.lg): Modifier =
    graphicsLayer {
        val t = clock.progress(index)
        // Once a row has landed the layer is left alone, with full alpha and no offset. With a
        // 16px rise, t = 0.25 gives alpha 0.25 and a 12px drop.
        if (t < 1f) {
            alpha = t
            translationY = (1f - t) * rise.toPx()
        }
    }

/**
 * A column whose content is swept by a highlight band while looping is permitted.
 * The content is composited offscreen and the band is blended with SrcAtop, so
 * only the drawn shapes catch the light.
 */
@Composable
fun SheenColumn(
    modifier: Modifier = Modifier,
    horizontalAlignment: Alignment.Horizontal = Alignment.Start,
    content: @Composable ColumnScope.() -> Unit,
) {
    val colors = Hx.colors
    val sheen: State<Float>? = if (rememberLoopPermit(true)) {
        val loop = rememberInfiniteTransition(label = "locationsSkeleton")
        loop.animateFloat(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(
                animation = tween(2600, easing = VeldarioMotion.breathEasing),
                repeatMode = RepeatMode.Restart,
            ),
            label = "locationsSkeletonSheen",
        )
    } else null

    // The content is drawn first inside an offscreen layer, then a diagonal band
    // is blended on top with SrcAtop so only the drawn shapes catch the light.
    Column(
        modifier = modifier
            .fillMaxWidth()
            // A skeleton has no strings of its own; assistive tech gets nothing.
            .clearAndSetSemantics {}
            .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
            .drawWithCache {
                val band = size.width * 0.55f
                val highlight = colors.glassHighlight.copy(alpha = 0.10f)
                val brush = Brush.linearGradient(
                    colors = listOf(Color.Transparent, highlight, Color.Transparent),
                    start = Offset(0f, 0f),
                    end = Offset(band, band * 0.35f),
                )
                // The sheen value is read only here in the draw phase, so each frame redraws
                // without recomposing or rebuilding the cached brush.
                onDrawWithContent {
                    drawContent()
                    if (sheen != null) {
                        val p = sheen.value
                        // The band travels from fully left of the content (x = -band) to fully
                        // right of it (x = width). With width 400: band is 220, p = 0 gives -220,
                        // and p = 1 gives 400.
                        val x = -band + (size.width + band) * p
                        translate(left = x, top = 0f) {
                            drawRect(brush, size = androidx.compose.ui.geometry.Size(band, size.height), blendMode = BlendMode.SrcAtop)
                        }
                    }
                }
            },
        verticalArrangement = Arrangement.spacedBy(HxSpace.stack),
        horizontalAlignment = horizontalAlignment,
        content = content,
    )
}

/** Placeholder rows shaped like the location rows, under one sheen. */
@Composable
fun LocationsSkeleton(modifier: Modifier = Modifier) {
    SheenColumn(modifier = modifier) {
        SkeletonRow()
        SkeletonRow()
        SkeletonRow()
    }
}

/**
 * A static placeholder bar: raised bars use surface3, others surface2. The motion
 * comes from the enclosing [SheenColumn].
 */
@Composable
fun SkeletonBlock(modifier: Modifier, shape: Shape, raised: Boolean = false) {
    val colors = Hx.colors
    Box(modifier.background(if (raised) colors.surface3 else colors.surface2, shape))
}

@Composable
internal fun SkeletonRow() {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(HxSize.rowTall)
            .padding(horizontal = HxSpace.md),
        horizontalArrangement = Arrangement.spacedBy(HxSpace.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Stand-in for the flag badge.
        SkeletonBlock(Modifier.size(RowFlag), HxShapes.pill, raised = true)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(HxSpace.sm)) {
            SkeletonBlock(Modifier.fillMaxWidth(0.42f).height(HxSpace.md), HxShapes.pill, raised = true)
            SkeletonBlock(Modifier.fillMaxWidth(0.28f).height(HxSpace.sm + HxSpace.xxs), HxShapes.pill, raised = true)
        }
        // Trailing stand-in, iconMedium sized.
        SkeletonBlock(Modifier.size(HxSize.iconMedium), HxShapes.pill, raised = true)
    }
}

/**
 * Pull-to-refresh indicator built around the wing mark. The pull draws an arc and
 * opens the wing; while refreshing the arc spins (when looping is permitted) and
 * the wing flaps once.
 */
@Composable
fun WingRefreshIndicator(
    state: PullToRefreshState,
    refreshing: Boolean,
    modifier: Modifier = Modifier,
) {
    val colors = Hx.colors
    val motion = Hx.motion

    // One flap when refreshing starts; reduced motion leaves the wing still.
    val wingFlap = remember { Animatable(1f) }
    LaunchedEffect(refreshing) {
        if (refreshing && !motion.reduceMotion) {
            // The reset cancels any flap already in progress, so each refresh start replays it
            // from rest.
            wingFlap.snapTo(1f)
            wingFlap.animateTo(
                targetValue = 1f,
                animationSpec = keyframes {
                    // The wing squashes to 0.68, overshoots to 1.14 and settles back at 1 by 750
                    // ms.
                    durationMillis = 750
                    0.68f at 220 using VeldarioMotion.emphasizedAccelerate
                    1.14f at 470 using VeldarioMotion.emphasizedDecelerate
                },
            )
        } else {
            // A flap cut short when refreshing ends leaves the wing at rest.
            wingFlap.snapTo(1f)
        }
    }

    val spin: State<Float>? = if (rememberLoopPermit(refreshing)) {
        rememberInfiniteTransition(label = "wingRefresh")
            .animateFloat(
                initialValue = 0f,
                targetValue = 360f,
                animationSpec = infiniteRepeatable(animation = tween(1400, easing = LinearEasing)),
                label = "wingRefreshSpin",
            )
    } else null
    val refreshingLabel = text(LocationsCopy.refreshing)

    val threshold = PullToRefreshDefaults.PositionalThreshold
    Box(
        modifier = modifier
            .size(HxSize.leadingTile)
            .graphicsLayer {
                val pull = state.distanceFraction
                // While refreshing, alpha and scale stay full whatever the pull.
                val progress = if (refreshing) 1f else pull.coerceIn(0f, 1f)
                // At zero pull the tile sits one full height above its slot. At full pull it sits
                // 60% of the threshold below it. Pull past the threshold keeps moving it, up to
                // 1.5×. With a 48px tile and an 80px threshold: pull 0 gives -48px, pull 1 gives
                // 48px, and pull 1.5 gives 96px.
                translationY = -size.height + pull.coerceIn(0f, 1.5f) * (threshold.toPx() * 0.6f + size.height)
                alpha = progress
                // The tile grows from 0.7 at no pull to 1.0 at full pull.
                val s = 0.7f + 0.3f * progress
                scaleX = s
                scaleY = s
            }
            .then(if (refreshing) Modifier.semantics { contentDescription = refreshingLabel } else Modifier)
            .hxGlass(HxShapes.pill)
            .drawWithCache {
                val stroke = Stroke(width = HxSpace.xxs.toPx(), cap = StrokeCap.Round)
                val inset = HxSpace.xs.toPx()
                val arcSize = Size(size.width - inset * 2, size.height - inset * 2)
                onDrawBehind {
                    // A pulled arc grows to 300° at the threshold. A refreshing arc is a fixed
                    // 110° segment that only rotates. At zero pull nothing is drawn.
                    val sweep = if (refreshing) 110f else 300f * state.distanceFraction.coerceIn(0f, 1f)
                    // -90° puts the arc's start at twelve o'clock. Without spin the start stays
                    // fixed there.
                    val start = (spin?.value ?: 0f) - 90f
                    if (sweep > 0f) {
                        drawArc(
                            colors.accent,
                            start,
                            sweep,
                            useCenter = false,
                            topLeft = androidx.compose.ui.geometry.Offset(inset, inset),
                            size = arcSize,
                            style = stroke,
                        )
                    }
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = HxIcons.wingMark,
            contentDescription = null,
            modifier = Modifier
                .size(HxSize.icon)
                .graphicsLayer {
                    // The wing opens horizontally from 0.55 to full width as the pull reaches the
                    // threshold.
                    val open = if (refreshing) 1f else (0.55f + 0.45f * state.distanceFraction.coerceIn(0f, 1f))
                    scaleX = open
                    scaleY = wingFlap.value
                    // Shift the wing down as the flap compresses it.
                    translationY = (1f - wingFlap.value) * size.height * 0.25f
                },
            tint = colors.accentText,
        )
    }
}

/**
 * A tap pulse: while [beat] progresses a ring swells out and fades behind the
 * content, and the content briefly scales up.
 */
fun Modifier.tapBeat(beat: TapBeat, ring: Color): Modifier =
    drawBehind {
        val p = beat.progress.value
        // A finished beat draws nothing and leaves the layer unscaled.
        if (p >= 1f) return@drawBehind
        val eased = VeldarioMotion.emphasizedDecelerate.transform(p)
        // The ring swells out and fades as it goes.
        val radius = size.minDimension / 2f * (1f + 0.85f * eased)
        drawCircle(
            color = ring.copy(alpha = 0.55f * (1f - p)),
            radius = radius,
            style = Stroke(width = HxSpace.xxs.toPx() * (1.5f - p)),
        )
    }.graphicsLayer {
        val p = beat.progress.value
        if (p < 1f) {
            // sin(π·x) is 0 at both ends and peaks at x = 0.5, giving a top scale of 1.14. The
            // clamp keeps an overshooting easing from pushing sin negative and shrinking the
            // content.
            val s = 1f + 0.14f * kotlin.math.sin(Math.PI.toFloat() * VeldarioMotion.beatEasing.transform(p).coerceIn(0f, 1f))
            scaleX = s
            scaleY = s
        }
    }

/**
 * Six short strokes burst out from the centre in [ink] and fade as the flick's
 * burst progresses.
 */
fun Modifier.starFeathers(flick: StarFlick, ink: Color): Modifier =
    drawBehind {
        val t = flick.burst.value
        // A finished burst draws nothing.
        if (t >= 1f) return@drawBehind
        val ease = VeldarioMotion.emphasizedDecelerate.transform(t)
        val center = Offset(size.width / 2f, size.height / 2f)
        // The strokes start farther out and shorten and thin as the burst goes.
        val spread = size.minDimension * (0.45f + 0.35f * ease)
        // Each stroke shortens from 22% of the shorter side to 8.8% at t = 1, and its width falls
        // from 1.2× to 0.6× the base.
        val feather = size.minDimension * 0.22f * (1f - (t * 0.6f))
        val line = HxSpace.xxs.toPx() * (1.2f - t * 0.6f)
        for (i in 0 until StarFlick.FEATHERS) {
            // Six rays 60° apart, starting straight up and turning slightly as the
            // burst eases; degrees converted to radians.
            val a = (i * 60f - 90f + 18f * ease) * 0.017453292f
            val dir = Offset(cos(a), sin(a))
            val start = center + dir * spread
            drawLine(
                color = ink.copy(alpha = 1f - t),
                start = start,
                end = start + dir * feather,
                strokeWidth = line,
                cap = StrokeCap.Round,
            )
        }
    }
