package com.veldario.vpn.ui.onboarding

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp

import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.VeldarioMotion
import com.veldario.vpn.ui.design.HxSize
import com.veldario.vpn.ui.design.HxSpace
import com.veldario.vpn.ui.design.HxTone
import com.veldario.vpn.ui.design.LocalGateStageShown
import com.veldario.vpn.ui.design.hxPageBackground
import com.veldario.vpn.ui.design.rememberHxOverscrollEffect

/** Width-to-height ratio of the wing stage box. */
private const val STAGE_ASPECT = 1.3f

/** Delay before the reveal begins. */
const val RISE_START_MS = 80

/** Extra delay added per section index. */
const val RISE_STAGGER_MS = 60

/**
 * The standard onboarding page: one place for the padding, the scroll, and
 * the page background.
 *
 * Only the inner column scrolls; the [hxPageBackground] sits on the OUTER
 * column so it never moves with the content.
 *
 * [topBar] sits above the scrolling area; [bottomBar] is padded and kept OUT
 * of the scroll so its actions stay in place. [glowTone] sets the tone of the
 * page background's glow.
 */
@Composable
fun GateScaffold(
    testTag: String,
    modifier: Modifier = Modifier,
    glowTone: HxTone? = null,
    verticalArrangement: Arrangement.Vertical =
        Arrangement.spacedBy(HxSpace.lg, Alignment.CenterVertically),
    topBar: (@Composable () -> Unit)? = null,
    bottomBar: (@Composable ColumnScope.() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The background comes before safeDrawingPadding so it paints behind the system bars while the
    // content below stays inside the safe area; swapping them would leave unpainted strips.
    Column(
        modifier = modifier
            .fillMaxSize()
            .testTag(testTag)
            .hxPageBackground(glowTone)
            .safeDrawingPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        topBar?.invoke()
        // weight(1f) gives the scroll area all the height left after topBar and bottomBar, which
        // keeps bottomBar pinned to the bottom and gives verticalScroll a bounded height.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            contentAlignment = Alignment.TopCenter,
        ) {
            // widthIn caps the column on wide screens, and the Box's TopCenter alignment centres
            // the capped column.
            Column(
                modifier = Modifier
                    .widthIn(max = HxSize.contentMaxWidth)
                    .fillMaxSize()
                    // The app's shared overscroll effect instead of the
                    // default one.
                    .verticalScroll(
                        rememberScrollState(),
                        overscrollEffect = rememberHxOverscrollEffect(),
                    )
                    .padding(
                        horizontal = HxSpace.gutter,
                        vertical = HxSpace.xl,
                    ),
                verticalArrangement = verticalArrangement,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                content()
            }
        }
        if (bottomBar != null) {
            // The outer column aligns children to Start, so this explicit centring is what keeps
            // the capped bar in the middle on wide screens.
            Column(
                modifier = Modifier
                    .widthIn(max = HxSize.contentMaxWidth)
                    .fillMaxWidth()
                    .align(Alignment.CenterHorizontally)
                    .padding(
                        start = HxSpace.gutter,
                        top = HxSpace.sm,
                        end = HxSpace.gutter,
                        bottom = HxSpace.lg,
                    ),
                verticalArrangement = Arrangement.spacedBy(HxSpace.sm),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                bottomBar()
            }
        }
    }
}

/**
 * A "stage" for centred content: a tinted light opens behind it and a single
 * cool-white core brightens its centre, both scaled by [lightLevel].
 */
@Composable
fun WingStage(
    modifier: Modifier = Modifier,
    width: Dp = HxSize.splashWing + HxSpace.huge,
    tone: HxTone? = HxTone.Working,
    lightLevel: Float = 1f,
    content: @Composable BoxScope.() -> Unit,
) {
    // While the gate stage is already shown elsewhere, emit nothing.
    if (LocalGateStageShown.current) return
    val colors = Hx.colors
    val ink = colors.tone(tone ?: HxTone.Idle)
    Box(
        modifier = modifier
            .widthIn(max = width)
            .fillMaxWidth()
            .aspectRatio(STAGE_ASPECT)
            .drawWithCache {
                // Radius is half the shorter side, so with STAGE_ASPECT 1.3 the circles touch the
                // top and bottom edges but not the sides, e.g. a 260×200 box gives radius 100.
                val center = Offset(size.width / 2f, size.height / 2f)
                val radius = size.minDimension / 2f
                // Alphas scale linearly with lightLevel: at 1 the centre is 0.22 and the 45% ring
                // 0.08, and at 0 the halo vanishes.
                val halo = Brush.radialGradient(
                    colorStops = arrayOf(
                        0f to ink.copy(alpha = 0.22f * lightLevel),
                        0.45f to ink.copy(alpha = 0.08f * lightLevel),
                        1f to Color.Transparent,
                    ),
                    center = center,
                    radius = radius,
                )
                // The core's 0.45 radius matches the halo's middle stop, and it must equal the
                // drawCircle radius below or the gradient gets clipped or stretched.
                val core = Brush.radialGradient(
                    colors = listOf(
                        colors.iceSoft.copy(alpha = 0.10f * lightLevel),
                        Color.Transparent,
                    ),
                    center = center,
                    radius = radius * 0.45f,
                )
                onDrawBehind {
                    drawCircle(
                        brush = halo,
                        radius = radius,
                        center = center,
                    )
                    drawCircle(
                        brush = core,
                        radius = radius * 0.45f,
                        center = center,
                    )
                }
            },
        contentAlignment = Alignment.Center,
        content = content,
    )
}

/**
 * Each revealed section rises into place: a translate of [HxSpace.xl] as the
 * alpha settles, eased with the emphasized decelerate curve. A fixed stagger
 * per [index] reveals sections down the page one after another.
 *
 * Plays once per composition: the progress is remembered, and once it reaches
 * its end the rise STAYS settled. Policies without stagger start settled.
 */
fun Modifier.hxRise(index: Int = 0) = composed {
    val policy = Hx.motion
    val progress = remember {
        // Starting at 1 when stagger is not allowed means the effect below exits at once, with no
        // delay and no fade.
        Animatable(if (policy.allowStagger) 0f else 1f)
    }
    val density = LocalDensity.current
    // The travel distance is HxSpace.xl converted with the current density, so it is in pixels for
    // translationY.
    val distancePx = with(density) { HxSpace.xl.toPx() }
    LaunchedEffect(Unit) {
        // Progress is remembered, so a value already at 1 means the section is settled and must
        // not replay.
        if (progress.value >= 1f) return@LaunchedEffect
        // The delay grows with index, e.g. index 2 waits 80 + 2 × 60 = 200 ms, then rises over 500
        // ms.
        progress.animateTo(
            targetValue = 1f,
            animationSpec = tween(
                durationMillis = 500,
                delayMillis = RISE_START_MS + index * RISE_STAGGER_MS,
                easing = VeldarioMotion.emphasizedDecelerate,
            ),
        )
    }
    // progress is read inside the layer block, so each animation frame updates the layer without
    // recomposing; at 0 the section is transparent and xl lower, and at 1 it is opaque and in
    // place.
    graphicsLayer {
        alpha = progress.value
        translationY = (1f - progress.value) * distancePx
    }
}

/**
 * One cell of the tone legend: the state's word under a small luminous dot
 * in the tone's colour.
 */
@Composable
fun ToneLegendItem(tone: HxTone, word: String, modifier: Modifier = Modifier) {
    val colors = Hx.colors
    val ink = colors.tone(tone)
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(HxSpace.xs),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .size(HxSize.iconMedium)
                .drawBehind {
                    // With no centre or radius given, the glow gradient fills the whole icon-sized
                    // box, and the solid dot is drawn on top at its centre.
                    drawCircle(
                        brush = Brush.radialGradient(
                            colors = listOf(
                                ink.copy(alpha = 0.45f),
                                Color.Transparent,
                            ),
                        ),
                    )
                    drawCircle(
                        color = ink,
                        radius = HxSize.dot.toPx() / 2f,
                    )
                },
        )
        // With wrapping off and a single line, a long word never breaks onto a second line under
        // the dot.
        Text(
            text = word,
            color = colors.textMuted,
            textAlign = TextAlign.Center,
            softWrap = false,
            maxLines = 1,
            style = Hx.type.caption,
        )
    }
}
