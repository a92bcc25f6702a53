package com.veldario.vpn.ui.design

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/*
 * The three non-loading app states: Empty, Error and Offline.
 *
 * All three share one small structure — a quiet glyph, a concise title, a
 * calmer message, and at most a primary plus a secondary action — expressed as
 * [HxStateBlock] so the geometry, type, and spacing stay identical across
 * states; only the tone of the glyph/icon changes. Content is supplied by the
 * caller, so this file carries no copy.
 */

/**
 * Base non-loading state block: quiet glyph, [title], calmer [message], and at
 * most a [primary] and a [secondary] action. Centered, message width-capped,
 * announced politely to accessibility services.
 *
 * [tone] picks the glyph colour; the default [HxTone.Idle] uses the accent
 * colour.
 */
@Composable
fun HxStateBlock(
    title: String,
    message: String,
    modifier: Modifier = Modifier,
    icon: ImageVector = HxIcons.gate,
    tone: HxTone = HxTone.Idle,
    primary: HxStateAction? = null,
    secondary: HxStateAction? = null,
    testTag: String? = null,
) {
    val colors = Hx.colors
    // Idle takes the accent colour directly rather than going through colors.tone; every other
    // tone is resolved by colors.tone, so the glyph and its wash share one tint.
    val iconTint = if (tone == HxTone.Idle) colors.accent else colors.tone(tone)

    // The test tag goes on before the padding, so a test's bounds cover the whole padded block. A
    // null tag leaves the modifier untouched. The polite live region announces a state change
    // without cutting off speech already in progress.
    Column(
        modifier = modifier
            .let { if (testTag != null) it.testTag(testTag) else it }
            .fillMaxWidth()
            .padding(horizontal = HxSpace.gutter, vertical = HxSpace.xxl)
            .semantics { liveRegion = LiveRegionMode.Polite },
        verticalArrangement = Arrangement.spacedBy(HxSpace.md),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Quiet glyph on a soft radial wash.
        Box(
            modifier = Modifier
                .size(96.dp)
                .drawBehind {
                    // The default circle radius is half the box's smaller side, so the wash fills
                    // the 96dp box and fades from 18% tint at the centre to transparent at the
                    // rim.
                    drawCircle(
                        brush = Brush.radialGradient(
                            colors = listOf(
                                iconTint.copy(alpha = 0.18f),
                                Color.Transparent,
                            ),
                            center = Offset(size.width / 2f, size.height / 2f),
                        ),
                    )
                },
            contentAlignment = Alignment.Center,
        ) {
            // The glyph is decorative; the title and message carry the meaning, so screen readers
            // skip it.
            Icon(
                icon,
                contentDescription = null,
                tint = iconTint,
                modifier = Modifier.size(HxSize.iconLarge + HxSpace.lg),
            )
        }
        // Marking the title as a heading lets screen-reader users jump straight to it.
        Text(
            text = title,
            color = colors.textStrong,
            style = Hx.type.titleLarge,
            textAlign = TextAlign.Center,
            modifier = Modifier.semantics { heading() },
        )
        // Only a maximum width is set, so short messages still wrap tightly and long ones stay
        // readable on wide screens.
        Text(
            text = message,
            color = colors.textMuted,
            style = Hx.type.body,
            textAlign = TextAlign.Center,
            modifier = Modifier.widthIn(max = HxSize.contentMaxWidth),
        )
        // A missing action renders nothing and leaves no gap, since spacing only falls between
        // children that are present.
        if (primary != null) {
            // The primary action spans the full width, and its extra top padding adds to the
            // column spacing to set the actions apart from the text.
            HxButton(
                primary.label,
                primary.onClick,
                leadingIcon = primary.icon,
                modifier = Modifier
                    .padding(top = HxSpace.sm)
                    .fillMaxWidth(),
                testTag = primary.testTag,
            )
        }
        if (secondary != null) {
            // The secondary action keeps its content width and a lighter Ghost, Medium style, so
            // it reads as subordinate to the primary.
            HxButton(
                secondary.label,
                secondary.onClick,
                style = HxButtonStyle.Ghost,
                size = HxButtonSize.Medium,
                leadingIcon = secondary.icon,
                testTag = secondary.testTag,
            )
        }
    }
}

/** Empty state — idle tone. */
@Composable
fun HxEmptyState(
    title: String,
    message: String,
    modifier: Modifier = Modifier,
    icon: ImageVector = HxIcons.gate,
    primary: HxStateAction? = null,
    secondary: HxStateAction? = null,
    testTag: String? = "state_empty",
) = HxStateBlock(title, message, modifier, icon, HxTone.Idle, primary, secondary, testTag)

/** Error state — alert tone. */
@Composable
fun HxErrorState(
    title: String,
    message: String,
    modifier: Modifier = Modifier,
    icon: ImageVector = HxIcons.error,
    primary: HxStateAction? = null,
    secondary: HxStateAction? = null,
    testTag: String? = "state_error",
) = HxStateBlock(title, message, modifier, icon, HxTone.Alert, primary, secondary, testTag)

/** Offline state — caution tone with the offline icon. */
@Composable
fun HxOfflineState(
    title: String,
    message: String,
    modifier: Modifier = Modifier,
    primary: HxStateAction? = null,
    secondary: HxStateAction? = null,
    testTag: String? = "state_offline",
) = HxStateBlock(title, message, modifier, HxIcons.offline, HxTone.Caution, primary, secondary, testTag)
