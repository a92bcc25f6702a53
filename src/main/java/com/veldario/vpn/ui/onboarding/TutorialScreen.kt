/*
 * Renders a three-stop onboarding tour, with a horizontal pager of title-and-sentence pages
 * beneath one large wing mark whose state follows the current page. The pager's current page
 * drives a wingState held in composition. A LaunchedEffect keyed on that page steps the state
 * through Connecting, Verifying and Connected on the Green stop, and wingFor maps each
 * page-and-step pair to a state. toneFor turns that state into the stage tone, and only Connected
 * switches on the scaffold glow. Back, Skip, Next and Start each either scroll the pager through
 * the remembered coroutine scope or call actions.onFinish.
 */
package com.veldario.vpn.ui.onboarding

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import com.veldario.vpn.platform.BackHandler
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.VeldarioMotion
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxButtonSize
import com.veldario.vpn.ui.design.HxButtonStyle
import com.veldario.vpn.ui.design.HxButton
import com.veldario.vpn.ui.design.HxShapes
import com.veldario.vpn.ui.design.HxSharedScope
import com.veldario.vpn.ui.design.HxSize
import com.veldario.vpn.ui.design.HxSpace
import com.veldario.vpn.ui.design.HxTone
import com.veldario.vpn.ui.design.hxSharedBounds
import com.veldario.vpn.ui.wing.VeldarioWingMark
import com.veldario.vpn.ui.wing.VeldarioWingState
import com.veldario.vpn.ui.wing.rememberWingReducedMotion
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Pause on Connecting before the Green page moves on to Verifying. */
internal const val TOUR_CONNECT_MS = 1_400L

/** Pause on Verifying before the Green page settles on Connected. */
internal const val TOUR_VERIFY_MS = 1_200L

/**
 * The guided tour — three pages: the Wing, the Green promise, the Honest state.
 *
 * Back steps to the previous page and leaves the tour from the first; Skip and Start finish it.
 */
@Composable
public fun TutorialScreen(
    actions: TutorialActions,
    modifier: Modifier = Modifier,
    initialPage: Int = 0,
) {
    val policy = Hx.motion
    // Motion counts as reduced when either the design policy or the wing's own check asks for it,
    // and then every stop jumps straight to its final state.
    val reducedMotion = policy.reduceMotion || rememberWingReducedMotion()
    val pages = TourPage.entries
    // An out-of-range initialPage is clamped: with three pages, 5 becomes 2 and -1 becomes 0.
    val pagerState = rememberPagerState(
        initialPage = initialPage.coerceIn(0, pages.lastIndex),
        initialPageOffsetFraction = 0f,
        pageCount = { pages.size },
    )
    val scope = rememberCoroutineScope()
    val page = pages[pagerState.currentPage]
    // Under reduced motion the first value uses step Int.MAX_VALUE, which wingFor treats as the
    // final state (Connected on Green). Otherwise it uses step 0, so a tour opened on Green begins
    // at Connecting before the effect runs.
    var wingState by remember { mutableStateOf(wingFor(page, step = if (reducedMotion) Int.MAX_VALUE else 0)) }

    // The Green promise plays its connect sequence once on arrival; every other stop settles immediately.
    LaunchedEffect(page, reducedMotion) {
        // The effect is keyed on page, so leaving Green mid-sequence cancels the pending delays,
        // and coming back restarts from Connecting.
        if (page == TourPage.Green && !reducedMotion) {
            wingState = wingFor(page, step = 0) // Connecting
            delay(TOUR_CONNECT_MS)
            wingState = wingFor(page, step = 1) // Verifying
            delay(TOUR_VERIFY_MS)
            // The full sequence takes 1,400 + 1,200 = 2,600 ms before Connected turns on the glow.
            wingState = wingFor(page, step = 2) // Connected
        } else {
            // Int.MAX_VALUE falls into wingFor's else branch, so Green shows Connected at once;
            // Wing and Honest ignore the step.
            wingState = wingFor(page, step = Int.MAX_VALUE)
        }
    }

    // lastPage decides both the bottom button's label and whether a tap finishes the tour or
    // scrolls.
    val lastPage = pagerState.currentPage == pages.lastIndex

    // Back steps to the previous page; on the first page it leaves the tour.
    BackHandler {
        if (pagerState.currentPage > 0) {
            // The back callback is not a coroutine, so scrolling is launched in the remembered
            // scope; the target page is read from currentPage when the callback fires.
            scope.launch { pagerState.animateScrollToPage(pagerState.currentPage - 1) }
        } else {
            actions.onFinish()
        }
    }

    // The glow appears only for Connected, which on this screen occurs only on the Green stop.
    GateScaffold(
        testTag = "screen_tutorial",
        modifier = modifier,
        glowTone = if (wingState == VeldarioWingState.Connected) HxTone.Verified else null,
        verticalArrangement = Arrangement.spacedBy(HxSpace.lg, Alignment.CenterVertically),
        topBar = {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = HxSpace.xs, vertical = HxSpace.xs),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top,
            ) {
                HxButton(
                    text = text(OnboardingCopy.tourSkip),
                    onClick = actions.onFinish,
                    style = HxButtonStyle.Ghost,
                    size = HxButtonSize.Small,
                    testTag = "tour_skip",
                )
            }
        },
        bottomBar = {
            PageDots(count = pages.size, current = pagerState.currentPage, modifier = Modifier.padding(bottom = HxSpace.sm))
            HxButton(
                text = text(if (lastPage) OnboardingCopy.tourStart else OnboardingCopy.tourNext),
                onClick = {
                    if (lastPage) {
                        actions.onFinish()
                    } else {
                        // From page 0 this animates to page 1; the label changes to Start only
                        // once currentPage reaches the last index.
                        scope.launch { pagerState.animateScrollToPage(pagerState.currentPage + 1) }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                testTag = "tour_next",
            )
        },
    ) {
        // The stage tone follows wingState rather than the page, so on Green it moves from Working
        // to Verified as the sequence advances.
        WingStage(width = HxSize.heroWing, tone = toneFor(wingState)) {
            // The shared-bounds key "wing" in the Gate scope links this mark to any other element
            // with the same key and scope.
            VeldarioWingMark(
                state = wingState,
                reducedMotion = reducedMotion,
                modifier = Modifier
                    .widthIn(max = HxSize.splashWing + HxSpace.xl)
                    .fillMaxWidth()
                    .hxSharedBounds("wing", HxSharedScope.Gate),
            )
        }
        // The pages carry only text; the wing above is a single element that does not scroll with
        // them.
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.fillMaxWidth().testTag("tour_pager"),
            pageSpacing = HxSpace.gutter,
            verticalAlignment = Alignment.Top,
        ) { index ->
            TourPageContent(pages[index])
        }
    }
}

@Composable
private fun TourPageContent(page: TourPage) {
    val colors = Hx.colors
    // The when is exhaustive over TourPage, so a new page needs a copy pair here as well as a
    // branch in wingFor.
    val (title, sentence) = when (page) {
        TourPage.Wing -> OnboardingCopy.tourWingTitle to OnboardingCopy.tourWingSentence
        TourPage.Green -> OnboardingCopy.tourGreenTitle to OnboardingCopy.tourGreenSentence
        TourPage.Honest -> OnboardingCopy.tourHonestTitle to OnboardingCopy.tourHonestSentence
    }
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(HxSpace.sm),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = text(title),
            style = Hx.type.headline,
            color = colors.textStrong,
            textAlign = TextAlign.Center,
            modifier = Modifier.semantics {
                heading()
                // A polite live region lets assistive technology announce the title when it
                // appears, without cutting into speech already under way.
                liveRegion = LiveRegionMode.Polite
            },
        )
        Text(
            text = text(sentence),
            style = Hx.type.body,
            color = colors.textMuted,
            textAlign = TextAlign.Center,
        )
        // Only the Honest page, whose wing shows Reconnecting, gets the tone legend beneath its
        // sentence.
        if (page == TourPage.Honest) {
            FlowRow(
                modifier = Modifier.fillMaxWidth().padding(top = HxSpace.md).testTag("tour_legend"),
                horizontalArrangement = Arrangement.spacedBy(HxSpace.lg, Alignment.CenterHorizontally),
                verticalArrangement = Arrangement.spacedBy(HxSpace.sm),
            ) {
                ComposableSingletonsTutorialScreenKt.toneLegend(this)
            }
        }
    }
}

/**
 * The dots as an accessibility announcement too: the step reads as words, so color is never the
 * only carrier of the state.
 */
@Composable
private fun PageDots(count: Int, current: Int, modifier: Modifier = Modifier) {
    val colors = Hx.colors
    val motion = Hx.motion
    // The step is one-based for the listener: current 0 with count 3 reads as step 1 of 3.
    val label = text(OnboardingCopy.tourStep.with("step" to current + 1, "total" to count))
    // Merging descendants under a single description makes the row one accessibility node, so the
    // dot boxes are not read out separately.
    Row(
        modifier = modifier.semantics(mergeDescendants = true) { contentDescription = label },
        horizontalArrangement = Arrangement.spacedBy(HxSpace.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        repeat(count) { index ->
            val selected = index == current
            // Each dot animates on its own: the selected dot widens to three dot widths while the
            // one just left shrinks back to one.
            val width by animateDpAsState(
                targetValue = if (selected) HxSize.dot * 3 else HxSize.dot,
                animationSpec = motion.spec(VeldarioMotion.spatial()),
                label = "tourDot",
            )
            val color by animateColorAsState(
                targetValue = if (selected) colors.accent else colors.hairlineStrong,
                animationSpec = motion.spec(VeldarioMotion.short()),
                label = "tourDotInk",
            )
            Box(
                modifier = Modifier
                    .height(HxSize.dot)
                    .width(width)
                    .background(color, HxShapes.pill),
            )
        }
    }
}

/** Which wing state a tour stop shows: 0 = Connecting, 1 = Verifying, else Connected. */
internal fun wingFor(page: TourPage, step: Int): VeldarioWingState = when (page) {
    // The Wing stop shows Disconnected whatever the step.
    TourPage.Wing -> VeldarioWingState.Disconnected
    TourPage.Green -> when (step) {
        0 -> VeldarioWingState.Connecting
        1 -> VeldarioWingState.Verifying
        else -> VeldarioWingState.Connected
    }
    // The Honest stop always shows Reconnecting, which toneFor renders in the Caution tone.
    TourPage.Honest -> VeldarioWingState.Reconnecting
}

/**
 * Connecting, Verifying and any other state not listed fall through to Working.
 */
private fun toneFor(state: VeldarioWingState): HxTone = when (state) {
    VeldarioWingState.Connected -> HxTone.Verified
    VeldarioWingState.Reconnecting -> HxTone.Caution
    VeldarioWingState.Disconnected -> HxTone.Idle
    else -> HxTone.Working
}
