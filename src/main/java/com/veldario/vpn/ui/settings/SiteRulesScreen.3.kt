package com.veldario.vpn.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.text.style.TextOverflow
import com.veldario.vpn.core.vpn.SiteRuleLists
import com.veldario.vpn.ui.copy.Copy
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxIcons
import com.veldario.vpn.ui.design.HxIconButton
import com.veldario.vpn.ui.design.HxLevel
import com.veldario.vpn.ui.design.HxShapes
import com.veldario.vpn.ui.design.HxSize
import com.veldario.vpn.ui.design.HxSpace
import com.veldario.vpn.ui.design.hxSurface

// This part of the site rules screen file holds two small composables: a faint
// sub-header label, and a row that shows one site entry with its remove button.

@Composable
private fun SubHeader(text: Copy, tag: String) {
    Text(
        text(text),
        color = Hx.colors.textFaint,
        style = Hx.type.caption,
        modifier = Modifier
            .padding(horizontal = HxSpace.xs, vertical = HxSpace.xxs)
            .testTag(tag)
    )
}

/** One site rule entry with its removal control. */
@Composable
internal fun EntryRow(entry: String, onRemove: (String) -> Unit) {
    val c = Hx.colors
    // Derived once per entry; recomposition with the same string skips the call.
    val display = remember(entry) { SiteRuleLists.display(entry) }
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(HxSpace.sm),
        modifier = Modifier
            .testTag(SiteRulesTags.entry(entry))
            .fillMaxWidth()
            .defaultMinSize(minHeight = HxSize.row)
            .hxSurface(HxLevel.Raised, HxShapes.control)
            .padding(start = HxSpace.md, end = HxSpace.xs)
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                display,
                color = c.textStrong,
                style = Hx.type.bodyStrong.copy(textDirection = TextDirection.Ltr),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            if (SiteRuleLists.isExactHost(entry)) {
                Text(
                    text(SiteRulesCopy.exactHost),
                    color = c.textMuted,
                    style = Hx.type.caption
                )
            }
        }
        HxIconButton(
            icon = HxIcons.delete,
            contentDescription = text(SiteRulesCopy.remove.with("x" to display)),
            onClick = remember(entry, onRemove) { { onRemove(entry) } },
            tint = c.textMuted,
            testTag = SiteRulesTags.remove(entry)
        )
    }
}
