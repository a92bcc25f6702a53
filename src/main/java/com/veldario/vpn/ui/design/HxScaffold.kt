package com.veldario.vpn.ui.design

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.traversalIndex
import androidx.compose.ui.text.style.TextOverflow

/**
 * Whether [HxTopBar] shows its back button when an `onBack` is given.
 * Root screens provide `false` to hide it.
 */
val LocalHxShowBack: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { true }

/**
 * A screen's top bar. Back button on the left when [onBack] != null; optional
 * trailing [actions]. [backLabel] overrides the back button's a11y label.
 *
 * The title is a `heading()` for TalkBack's heading navigation and is traversed
 * first in the focus order (`traversalIndex = -1f`).
 */
@Composable
fun HxTopBar(
    title: String,
    modifier: Modifier = Modifier,
    onBack: (() -> Unit)? = null,
    backLabel: String? = null,
    actions: (@Composable RowScope.() -> Unit)? = null,
) {
    Row(
        modifier
            .fillMaxWidth()
                // Pad the top bar below the system status bar so the back
                // button and title stay reachable.
                .windowInsetsPadding(WindowInsets.statusBars)
            .height(HxSize.topBar)
            .padding(horizontal = HxSpace.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Back slot. A NON-root screen renders a back affordance with a
        // backLabel-derived content description. A ROOT screen
        // (`!LocalHxShowBack.current`) collapses to the SAME lead `Spacer`
        // as the `onBack == null` branch, so root and non-root titles share an
        // identical start x.
        if (onBack != null && LocalHxShowBack.current) {
            // With no backLabel, the button's description falls back to the screen title.
            HxIconButton(HxIcons.back, backLabel ?: title, onClick = onBack, testTag = "nav_back")
        } else {
            Spacer(Modifier.width(HxSpace.lg))
        }
        // weight(1f) gives the title all width not used by the lead slot and the actions, so
        // actions stay at the end. A long title is cut to one ellipsized line instead of pushing
        // them out.
        Text(
            title,
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = HxSpace.xs)
                .semantics {
                    heading()
                    // A negative index puts the title ahead of the back button in traversal, which
                    // is a sibling at the default index of 0, even though the button comes first
                    // in layout.
                    traversalIndex = -1f
                },
            style = Hx.type.titleLarge,
            color = Hx.colors.textStrong,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // With no actions, there is no trailing row, and the title's weight takes the freed width.
        if (actions != null) {
            Row(verticalAlignment = Alignment.CenterVertically, content = actions)
        }
    }
}

/**
 * The standard screen chrome: page background (via [hxPageBackground]), top bar,
 * and a width-clamped, optionally-scrolling content column.
 *
 * Content is clamped to [HxSize.contentMaxWidth] and CENTERED, so on tablet/
 * landscape it never stretches edge-to-edge. [testTag] tags the screen root.
 *
 * [bottomBar] is the slot for screen-level sticky control bars. It renders
 * pinned at the bottom, outside the scrolling content region. The Column here
 * spans the full width, so a bar should clamp and center itself on
 * [HxSize.contentMaxWidth] so it stays comfortably tappable on tablet/landscape.
 */
@Composable
fun HxScreen(
    title: String,
    testTag: String,
    modifier: Modifier = Modifier,
    onBack: (() -> Unit)? = null,
    backLabel: String? = null,
    actions: (@Composable RowScope.() -> Unit)? = null,
    scrollable: Boolean = true,
    contentPadding: PaddingValues = PaddingValues(
        start = HxSpace.gutter,
        end = HxSpace.gutter,
        bottom = HxSpace.xxxl,
    ),
    bottomBar: (@Composable () -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        modifier
            .fillMaxSize()
            .testTag(testTag)
            // Page background behind the whole screen.
            .hxPageBackground(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        HxTopBar(title = title, onBack = onBack, backLabel = backLabel, actions = actions)
        // Weighted children are measured after unweighted ones, so the top bar and bottomBar take
        // their heights first and this Box gets only what is left. That keeps bottomBar pinned at
        // the bottom even when the content is long.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            contentAlignment = Alignment.TopCenter,
        ) {
            // The clamp comes before fillMaxWidth, so the column fills the width only up to
            // contentMaxWidth and the Box's TopCenter alignment centres it. Padding is applied
            // after the scroll modifier, so it sits inside the scrolled content and scrolls with
            // it rather than framing a fixed viewport.
            Column(
                modifier = Modifier
                    .widthIn(max = HxSize.contentMaxWidth)
                    .fillMaxWidth()
                    .then(
                        if (scrollable) {
                            // Scrolling with the design system's overscroll effect.
                            Modifier.verticalScroll(
                                state = rememberScrollState(),
                                overscrollEffect = rememberHxOverscrollEffect(),
                            )
                        } else {
                            // Without scrolling, content taller than the space between the top bar
                            // and bottomBar cannot be reached.
                            Modifier
                        }
                    )
                    .padding(contentPadding),
                verticalArrangement = Arrangement.spacedBy(HxSpace.stack),
                horizontalAlignment = Alignment.Start,
                content = content,
            )
        }
        // Screen-level bottom bar, rendered outside the scrolling content so it
        // never scrolls away.
        bottomBar?.invoke()
    }
}
