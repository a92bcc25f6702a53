/*
 * Provides the brand visuals (the badge avatar and the gradient wordmark) and the app's bottom
 * navigation bar. HxBottomBar turns each item into a BottomBarTab and works out per tab whether it
 * is selected. It hands the ember lambda only to the tab whose key matches emberKey. Each tab
 * animates its ink colour and indicator pill from the selected flag. It calls the ember lambda
 * only when drawing, to fade an underline.
 */
package com.veldario.vpn.ui.design

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.veldario.vpn.brand.AppBrand
import com.veldario.vpn.brand.BrandMark
import com.veldario.vpn.ui.copy.currentLanguage
import com.veldario.vpn.ui.wing.ShieldEmblem

/** The wing-badge avatar: a gradient pill of [size] framing the brand mark. */
@Composable
fun HxWingBadge(modifier: Modifier = Modifier, size: Dp = 40.dp, contentDescription: String? = null) {
    val c = Hx.colors
    // With a description, the badge gets that label. Without one, clearAndSetSemantics hides the
    // badge and everything inside it from accessibility services.
    val a11y = if (contentDescription != null) {
        Modifier.semantics { this.contentDescription = contentDescription }
    } else {
        Modifier.clearAndSetSemantics {}
    }
    // A gradient disc behind the brand mark.
    Box(
        modifier = modifier
            .size(size)
            .then(a11y)
            .background(Brush.linearGradient(listOf(c.surface3, c.bgDeep)), shape = HxShapes.pill)
            .border(HxSize.hairline, c.hairlineStrong, HxShapes.pill),
        contentAlignment = Alignment.Center,
    ) {
        // Shield brands draw the shield emblem; all others draw the wing icon.
        if (AppBrand.current.mark == BrandMark.Shield) {
            // The mark scales with the badge. At the default 40dp, the shield is 26.4dp and the
            // wing icon is 31.2dp.
            ShieldEmblem(Modifier.size(size * 0.66f))
        } else {
            Icon(HxIcons.wingMark, contentDescription = null, modifier = Modifier.size(size * 0.78f), tint = c.textStrong)
        }
    }
}

/** The gradient wordmark, drawn on a single line. */
@Composable
fun HxWordmark(text: String, modifier: Modifier = Modifier) {
    val c = Hx.colors
    // Keyed on the palette, so the gradient brush is rebuilt only when the colour set changes, not
    // on every recomposition.
    val brush = remember(c) { HxGradients.wordmark(c) }
    Text(text, style = Hx.type.titleLarge.copy(brush = brush), modifier = modifier, maxLines = 1)
}

// ---- Bottom navigation -------------------------------------------------

private val TAB_LABEL_LINE_HEIGHT = 16.sp
/**
 * These constants are shared by the tab's padding and the underline's position, so changing one
 * value keeps both aligned.
 */
private val TAB_PADDING_VERTICAL = HxSpace.xs + HxSpace.xxs
private val TAB_UNDERLINE_WIDTH = HxSize.icon
private val TAB_UNDERLINE_HEIGHT = 3.dp
private val TAB_UNDERLINE_GAP = HxSpace.xxs

/**
 * The app's bottom navigation bar. Tabs are equal-width; the selected tab shows an animated
 * accent pill behind its icon, and tapping a tab that is not yet selected performs a segment
 * haptic tick. The tab whose key matches [emberKey] draws an underline faded by [ember].
 * Each item exposes role = Tab and a selected semantics state.
 */
@Composable
fun HxBottomBar(
    items: List<HxBottomBarItem>,
    selectedKey: String,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier,
    emberKey: String? = null,
    ember: (() -> Float)? = remember { { 0f } },
) {
    val c = Hx.colors
    Row(
        modifier
            .testTag("nav_bar")
            .fillMaxWidth()
            .background(c.bg)
            .hxGlass(HxShapes.sheetTop)
            .navigationBarsPadding()
            .heightIn(min = HxSize.bottomBar)
            .padding(horizontal = HxSpace.sm)
            .selectableGroup(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Selection is plain key equality. If no key matches selectedKey, no tab is selected. If
        // keys repeat, every copy is selected and every copy receives the ember lambda.
        items.forEach { item ->
            BottomBarTab(
                item = item,
                selected = item.key == selectedKey,
                onClick = { onSelect(item.key) },
                ember = if (item.key == emberKey) ember else null,
            )
        }
    }
}

/**
 * An extension on RowScope so that weight(1f) is available, which gives every tab an equal share
 * of the bar's width.
 */
@Composable
private fun RowScope.BottomBarTab(
    item: HxBottomBarItem,
    selected: Boolean,
    onClick: () -> Unit,
    ember: (() -> Float)?,
) {
    val c = Hx.colors
    val m = Hx.motion
    val haptics = rememberHxHaptics()
    // Remembered so the ripple and press state persist across recompositions of this tab.
    val interaction = remember { MutableInteractionSource() }
    // One animated colour tints both the icon and the label, so they always fade together.
    val ink by animateColorAsState(
        targetValue = if (selected) c.accentText else c.textFaint,
        animationSpec = m.spec(VeldarioMotion.short()),
        label = "hxTabInk",
    )
    // Selected indicator pill: fades in and widens with the active tab.
    val activeMix by animateFloatAsState(
        targetValue = if (selected) 1f else 0f,
        animationSpec = m.spec(VeldarioMotion.spatial()),
        label = "hxTabPill",
    )

    // drawBehind comes before padding in the chain, so its size includes the vertical padding.
    // That is what lets the underline sit inside the bottom padding band.
    Column(
        Modifier
            .weight(1f)
            .testTag(item.testTag)
            .selectable(
                selected = selected,
                onClick = {
                    if (!selected) haptics.segmentTick()
                    onClick()
                },
                interactionSource = interaction,
                indication = ripple(bounded = false, color = c.accent),
                role = Role.Tab,
            )
            .hxSelectedState(selected, currentLanguage, true)
            // Ember underline in the bottom padding, drawn behind the content and faded by the ember progress.
            .drawBehind {
                // The lambda is read here, in the draw phase, so an animating value only redraws
                // the tab. A null lambda or a value of 0 or below draws nothing, and values above
                // 1 are clamped to full opacity.
                val emberMix = ember?.invoke()?.coerceIn(0f, 1f) ?: 0f
                if (emberMix > 0f) {
                    val w = TAB_UNDERLINE_WIDTH.toPx()
                    val h = TAB_UNDERLINE_HEIGHT.toPx()
                    // The bar starts one gap below the top of the bottom padding band. For
                    // example, with a height of 80px, padding of 12px and a gap of 4px, y = 80 −
                    // 12 + 4 = 72.
                    val y = size.height - TAB_PADDING_VERTICAL.toPx() + TAB_UNDERLINE_GAP.toPx()
                    drawRoundRect(
                        color = c.verified,
                        topLeft = Offset((size.width - w) / 2f, y),
                        size = Size(w, h),
                        cornerRadius = CornerRadius(h / 2f),
                        alpha = emberMix,
                    )
                }
            }
            .padding(vertical = TAB_PADDING_VERTICAL),
        verticalArrangement = Arrangement.spacedBy(HxSpace.xs),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The icon head carries the soft accent pill immediately behind the pictogram.
        Box(Modifier.size(width = 64.dp, height = 32.dp), contentAlignment = Alignment.Center) {
            Box(
                Modifier
                    .size(width = 64.dp, height = 32.dp)
                    .graphicsLayer {
                        alpha = activeMix
                        // Scale runs from 0.6 when unselected to 1.0 when selected. Halfway
                        // through, at 0.5, it is 0.8. Only scaleX is set, so the pill widens but
                        // keeps its 32dp height.
                        val scale = 0.6f + 0.4f * activeMix
                        scaleX = scale
                    }
                    .background(c.accentSoft, HxShapes.pill),
            )
            // Drawn after the pill in the same Box, so the icon paints on top of the indicator.
            Icon(item.icon, contentDescription = null, modifier = Modifier.size(HxSize.icon), tint = ink)
            if (item.badge) {
                // The dot is pinned to the head's top-end corner and inset by padding, which
                // places it near the icon rather than at the edge of the 64dp head.
                HxBadgeDot(Modifier.align(Alignment.TopEnd).padding(top = HxSpace.xs, end = HxSpace.md))
            }
        }
        // Limited to one line with an ellipsis, and given a fixed 16sp line height, so long labels
        // don't change the height of the tab.
        Text(
            item.label,
            style = Hx.type.caption.copy(lineHeight = TAB_LABEL_LINE_HEIGHT),
            color = ink,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
