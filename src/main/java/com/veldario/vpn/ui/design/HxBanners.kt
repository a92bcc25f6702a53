/*
 * Renders a full-width notification banner whose tone picks the accent color, the tinted fill and,
 * by default, the icon. HxBanner stacks a header row (icon well, title and message, optional close
 * button) above an optional right-aligned row of action buttons. The header and action row are
 * built only from the parameters that are present. defaultBannerIcon supplies the icon parameter's
 * default, so callers can override it or pass null to drop the well.
 */
package com.veldario.vpn.ui.design

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics

// In-app banners. The tone (accent color + tinted fill) carries the meaning; an icon well and an
// optional dismiss make it actionable.

/**
 * An in-app notification banner. The tone tints the fill and the icon well; with [HxTone.Alert]
 * the primary action uses [HxButtonStyle.Primary]. Pass [onDismiss]/[dismissLabel] to show a close icon.
 */
@Composable
fun HxBanner(
    title: String,
    message: String?,
    tone: HxTone,
    modifier: Modifier = Modifier,
    icon: ImageVector? = defaultBannerIcon(tone),
    primary: HxBannerAction? = null,
    secondary: HxBannerAction? = null,
    onDismiss: (() -> Unit)? = null,
    dismissLabel: String? = null,
    announce: Boolean = false,
    testTag: String? = null,
) {
    // ink is the tone's accent color and is used here only to tint the icon.
    val colors = Hx.colors
    val ink = colors.tone(tone)
    // The test tag goes on the caller's modifier before sizing and tinting. When announce is true,
    // a polite live region makes accessibility services read changes without interrupting;
    // otherwise an empty Modifier adds nothing.
    val surface =
        (if (testTag != null) modifier.testTag(testTag) else modifier)
            .fillMaxWidth()
            .hxToneSurface(tone, HxShapes.card)
            .then(if (announce) Modifier.semantics { liveRegion = LiveRegionMode.Polite } else Modifier)

    Column(
        modifier = surface.padding(start = HxSpace.lg, top = HxSpace.md, end = HxSpace.sm, bottom = HxSpace.md),
        verticalArrangement = Arrangement.spacedBy(HxSpace.sm),
    ) {
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(HxSpace.md)) {
            // An explicit null icon removes the well entirely, leaving the text flush with the
            // start padding.
            if (icon != null) HxIconWell(icon = icon, tint = ink, background = colors.toneSoft(tone))
            // weight(1f) gives the text all width the icon and close button leave, pushing the
            // close button to the end.
            Column(modifier = Modifier.weight(1f).padding(top = HxSpace.xxs)) {
                Text(title, style = Hx.type.title, color = colors.textStrong)
                // A null, empty or whitespace-only message hides the second line.
                if (!message.isNullOrBlank()) Text(message, style = Hx.type.bodySmall, color = colors.textMuted)
            }
            // The close button needs both a callback and a label, which becomes its content
            // description; a tag "offline" yields "offline_dismiss".
            if (onDismiss != null && dismissLabel != null) {
                HxIconButton(
                    icon = HxIcons.close,
                    contentDescription = dismissLabel,
                    onClick = onDismiss,
                    tint = colors.textFaint,
                    testTag = testTag?.let { "${it}_dismiss" },
                )
            }
        }
        // Without either action, the second row is skipped and the column holds only the header.
        if (primary != null || secondary != null) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(end = HxSpace.sm),
                horizontalArrangement = Arrangement.spacedBy(HxSpace.sm, Alignment.End),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Secondary comes first, so with End alignment the primary button sits at the far
                // right.
                if (secondary != null) {
                    HxButton(
                        text = secondary.label,
                        onClick = secondary.onClick,
                        style = HxButtonStyle.Ghost,
                        size = HxButtonSize.Small,
                        testTag = secondary.testTag,
                    )
                }
                // Only Alert promotes the primary action to Primary; Blocked and Critical still
                // get Tonal.
                if (primary != null) {
                    HxButton(
                        text = primary.label,
                        onClick = primary.onClick,
                        style = if (tone == HxTone.Alert) HxButtonStyle.Primary else HxButtonStyle.Tonal,
                        size = HxButtonSize.Small,
                        testTag = primary.testTag,
                    )
                }
            }
        }
    }
}

/**
 * The when has no else branch, so it must cover every HxTone and a new tone needs an entry here.
 */
fun defaultBannerIcon(tone: HxTone): ImageVector =
    when (tone) {
        HxTone.Idle -> HxIcons.bell
        HxTone.Working, HxTone.Info -> HxIcons.about
        HxTone.Verified -> HxIcons.checkCircle
        HxTone.Caution, HxTone.Warning -> HxIcons.warning
        HxTone.Alert, HxTone.Blocked, HxTone.Critical -> HxIcons.error
    }
