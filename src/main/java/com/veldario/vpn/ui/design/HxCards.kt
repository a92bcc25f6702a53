/*
 * Compose building blocks for card-style screens: generic and tone-coloured cards, section
 * headers, dividers, icon tiles, list rows and row groups. Each one builds a single Modifier chain
 * whose order decides what is clipped, clickable and padded, then lays out a Column, Row or Box
 * around the caller's slots. HxListRow uses HxIconWell for its icon slot, and HxRowGroup wraps
 * rows in the same raised card surface that HxCard uses by default. Colours, type styles, sizes
 * and shapes all come from the Hx, HxSpace, HxSize and HxShapes tokens.
 */
package com.veldario.vpn.ui.design

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp

/**
 * 可交互卡片。传了 [onClick] 后整张卡可点（按压缩放 + accent 点击水波纹）；
 * 不传时仅是容器。
 */
@Composable
fun HxCard(
    modifier: Modifier = Modifier,
    level: HxLevel = HxLevel.Raised,
    shape: Shape = HxShapes.card,
    contentPadding: PaddingValues = PaddingValues(HxSpace.lg),
    onClick: (() -> Unit)? = null,
    onClickLabel: String? = null,
    testTag: String? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Remembered so the same source survives recomposition, and it is created even without
    // onClick. Passing this one instance to both hxPressScale and clickable lets the press effect
    // follow the clickable's own presses.
    val interactionSource = remember { MutableInteractionSource() }
    // The test tag is applied first, so it marks the outermost node, which covers the whole padded
    // card.
    val sized = modifier.let { if (testTag != null) it.testTag(testTag) else it }
    // The order matters here: the surface is drawn first, clip then limits the ripple to the card
    // shape, and clickable comes before padding so the padded margin is part of the touch target.
    // Without onClick, both conditional pieces collapse to the empty Modifier and only the surface
    // and clip remain.
    val interactive = sized
        .then(if (onClick != null) Modifier.hxPressScale(interactionSource, 0.985f) else Modifier)
        .hxSurface(level, shape)
        .clip(shape)
        .then(
            if (onClick != null) {
                // There is no enabled flag here, so a card with onClick is always clickable.
                Modifier.clickable(
                    interactionSource = interactionSource,
                    indication = ripple(color = Hx.colors.accent),
                    role = Role.Button,
                    onClickLabel = onClickLabel,
                    onClick = onClick,
                )
            } else {
                Modifier
            },
        )

    // Padding is the last modifier, so it insets the content inside the surface rather than adding
    // space outside it.
    Column(
        modifier = interactive
            .padding(contentPadding),
        content = content,
    )
}

/** 按 [tone] 着色的提示卡。 */
@Composable
fun HxToneCard(
    tone: HxTone,
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(HxSpace.lg),
    testTag: String? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Unlike HxCard, there is no clip or click handling; the tone surface is followed directly by
    // the content padding.
    Column(
        modifier = modifier
            .let { if (testTag != null) it.testTag(testTag) else it }
            .hxToneSurface(tone)
            .padding(contentPadding),
        content = content,
    )
}

/** 分组小标题：muted 标签（标记为 heading），右侧可选 [trailing] 插槽。 */
@Composable
fun HxSectionHeader(
    text: String,
    modifier: Modifier = Modifier,
    trailing: (@Composable RowScope.() -> Unit)? = null,
) {
    // Full width plus the weighted label keeps the trailing slot pinned to the end edge.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = HxSpace.xs, vertical = HxSpace.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the label all the space the trailing slot leaves, so a long label wraps
        // instead of pushing the trailing content off screen.
        Text(
            text = text,
            style = Hx.type.caption,
            color = Hx.colors.textMuted,
            modifier = Modifier
                .weight(1f)
                .semantics { heading() },
        )
        // Wrapped in its own Row so the slot gets a RowScope with vertically centred children;
        // when it is null, nothing follows the label.
        trailing?.let {
            Row(verticalAlignment = Alignment.CenterVertically, content = it)
        }
    }
}

/** hairline 分隔线；[startInset] 用于列表行内缩（图标之后才开始线）。 */
@Composable
fun HxDivider(
    modifier: Modifier = Modifier,
    startInset: Dp = HxSpace.none,
) {
    // Padding comes before height and background, so the start inset is left unpainted and the
    // line begins after it; with the default of none, the line spans the full width.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .padding(start = startInset)
            .height(HxSize.hairline)
            .background(Hx.colors.hairline),
    )
}

/**
 * 卡片内行的前导图标：带软底（accentSoft）的 chip 形方块。
 * 可被 [HxListRow] 的 leadingIcon 插槽复用。
 */
@Composable
fun HxIconWell(
    icon: ImageVector,
    modifier: Modifier = Modifier,
    tint: Color = Hx.colors.accent,
    background: Color = Hx.colors.accentSoft,
) {
    // The chip shape is applied only to the background fill, not as a clip, and the icon is
    // centred in the leadingTile square.
    Box(
        modifier = modifier
            .size(HxSize.leadingTile)
            .background(background, HxShapes.chip),
        contentAlignment = Alignment.Center,
    ) {
        // A null contentDescription gives the icon no spoken label, leaving the row text to
        // describe it.
        Icon(
            imageVector = icon,
            contentDescription = null,
            tint = tint,
            modifier = Modifier.size(HxSize.iconMedium),
        )
    }
}

/**
 * 统一列表/设置行：[leading] 插槽 > [leadingIcon] 软底图标格 > 直出；主标题
 * title（[titleColor] 可调）+ 可选 muted 副标题；[trailing] 插槽在右侧；
 * [showChevron] 末尾箭头。可点击时裁成 control 圆角并可点。
 */
@Composable
fun HxListRow(
    title: String,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    leadingIcon: ImageVector? = null,
    leading: (@Composable () -> Unit)? = null,
    trailing: (@Composable RowScope.() -> Unit)? = null,
    showChevron: Boolean = false,
    titleColor: Color = Hx.colors.textStrong,
    enabled: Boolean = true,
    onClick: (() -> Unit)? = null,
    onClickLabel: String? = null,
    role: Role = Role.Button,
    testTag: String? = null,
) {
    val colors = Hx.colors
    // The minimum height depends only on whether subtitle is non-null, so an empty subtitle string
    // still selects rowTall. The clip to the control shape comes before clickable, so the ripple
    // follows the rounded corners.
    Row(
        modifier = modifier
            .let { if (testTag != null) it.testTag(testTag) else it }
            .fillMaxWidth()
            .defaultMinSize(
                minHeight = if (subtitle != null) HxSize.rowTall else HxSize.row,
            )
            .clip(HxShapes.control)
            .then(
                if (onClick != null) {
                    // enabled only gates the click. The 0.45 alpha below is applied whether or not
                    // onClick is set, so a disabled row without onClick is still dimmed.
                    Modifier.clickable(
                        enabled = enabled,
                        onClickLabel = onClickLabel,
                        role = role,
                        onClick = onClick,
                    )
                } else {
                    Modifier
                },
            )
            .alpha(if (enabled) 1f else 0.45f)
            .padding(horizontal = HxSpace.md, vertical = HxSpace.sm),
        horizontalArrangement = Arrangement.spacedBy(HxSpace.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // leading takes priority over leadingIcon. When both are null nothing is emitted and
        // spacedBy adds no gap, so the title starts right at the row padding.
        when {
            leading != null -> leading()
            leadingIcon != null -> HxIconWell(icon = leadingIcon)
        }
        // weight(1f) gives the text column all the width left after the leading, trailing and
        // chevron items, which keep their natural size.
        Column(modifier = Modifier.weight(1f)) {
            // The title is capped at two lines and the subtitle at three, each ending in an
            // ellipsis when cut.
            Text(
                text = title,
                style = Hx.type.title,
                color = titleColor,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            subtitle?.let {
                Text(
                    text = it,
                    style = Hx.type.bodySmall,
                    color = colors.textMuted,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // Trailing content and the chevron can both appear; when they do, the chevron is always
        // the last item in the row.
        trailing?.let {
            Row(verticalAlignment = Alignment.CenterVertically, content = it)
        }
        if (showChevron) {
            Icon(
                imageVector = HxIcons.chevron,
                contentDescription = null,
                tint = colors.textFaint,
                modifier = Modifier.size(HxSize.icon),
            )
        }
    }
}

/** 设置分组容器：用 raised 卡片表面包住一组 [HxListRow]。 */
@Composable
fun HxRowGroup(
    modifier: Modifier = Modifier,
    testTag: String? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The xs padding inside the raised surface keeps each row's clipped control shape away from
    // the card edge.
    Column(
        modifier = modifier
            .let { if (testTag != null) it.testTag(testTag) else it }
            .fillMaxWidth()
            .hxSurface(HxLevel.Raised, HxShapes.card)
            .padding(horizontal = HxSpace.xs, vertical = HxSpace.xs),
        content = content,
    )
}
