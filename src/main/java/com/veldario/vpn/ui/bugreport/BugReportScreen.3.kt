package com.veldario.vpn.ui.bugreport

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import com.veldario.vpn.ui.copy.HxFormat
import com.veldario.vpn.ui.copy.currentLanguage
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxIconButton
import com.veldario.vpn.ui.design.HxIconWell
import com.veldario.vpn.ui.design.HxIcons
import com.veldario.vpn.ui.design.HxRow
import com.veldario.vpn.ui.design.HxRowGroup
import com.veldario.vpn.ui.design.HxShapes
import com.veldario.vpn.ui.design.HxSize
import com.veldario.vpn.ui.design.HxSpace

// Screenshot picker: shows the chosen screenshot with its label, size and a
// button to remove it, or a row group to attach one when none is chosen.
@Composable
private fun ScreenshotPicker(
    state: BugReportUiState,
    actions: BugReportActions,
) {
    val colors = Hx.colors
    val lang = currentLanguage
    val shot = state.screenshot

    if (shot == null) {
        HxRowGroup {
            HxRow(
                title = { Text(text(BugReportCopy.screenshotAdd)) },
                leading = { HxIconWell(icon = HxIcons.gallery) },
                trailing = { Icon(HxIcons.add, contentDescription = null, tint = colors.accent) },
                onClick = actions.onPickScreenshot,
                modifier = Modifier.testTag("bug_attach_screenshot"),
            )
        }
        // Returning here keeps the attached layout below from running without a screenshot, and
        // lets `shot` smart-cast to non-null for the rest of the function.
        return
    }

    // Attached state — an in-row thumbnail with the source + label + size + a remove button.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.surface2, HxShapes.control)
            .testTag("bug_screenshot")
            .padding(HxSpace.sm),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(HxSpace.md),
    ) {
        // Copied into a local so the null check smart-casts; a screenshot can be attached without
        // a preview bitmap.
        val preview = shot.preview
        if (preview != null) {
            Image(
                bitmap = preview,
                contentDescription = null,
                modifier = Modifier.size(HxSize.buttonLarge * 1.6f).clip(HxShapes.chip),
                contentScale = ContentScale.Crop,
            )
        } else {
            // Without a preview, the gallery icon well stands in for the thumbnail, matching the
            // icon in the attach row.
            HxIconWell(icon = HxIcons.gallery)
        }
        // Weight 1 gives the text column only the width left after the thumbnail and button, so a
        // long label is cut off with an ellipsis and the remove button stays in place.
        Column(modifier = Modifier.weight(1f)) {
            // Window captures show the localized copy instead of their stored label.
            Text(
                text = if (shot.fromWindow) text(BugReportCopy.screenshotWindow) else HxFormat.ltr(shot.label),
                style = Hx.type.bodyStrong,
                color = colors.textStrong,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                HxFormat.dataSize(shot.sizeBytes, lang),
                style = Hx.type.caption,
                color = colors.textMuted,
            )
        }
        HxIconButton(
            icon = HxIcons.close,
            contentDescription = text(BugReportCopy.screenshotRemove),
            onClick = actions.onRemoveScreenshot,
            tint = colors.textMuted,
            testTag = "bug_remove_screenshot",
        )
    }
}
