package com.veldario.vpn.ui.bugreport

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import com.veldario.vpn.ui.copy.HxFormat
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxSize
import com.veldario.vpn.ui.design.HxSpace

// Draws one row of the bug report context with an icon, a muted label and a right-aligned value.
@Composable
private fun ContextLine(line: BugContextLine) {
    val colors = Hx.colors
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(HxSpace.sm),
        // Merges the row's children into a single accessibility node.
        modifier = Modifier.semantics(mergeDescendants = true) {},
    ) {
        // The icon has no description, so the merged row is read as just the label and the value.
        Icon(imageVector = line.icon, contentDescription = null, modifier = Modifier.size(HxSize.iconSmall), tint = colors.textFaint)
        Text(text = line.label.text(), style = Hx.type.bodySmall, color = colors.textMuted)
        // Only the value takes weight(1f), so it fills the leftover width and End alignment pins
        // it to the row's edge. The label keeps its natural width, and a long value wraps to two
        // lines before ellipsizing.
        Text(
            text = HxFormat.ltr(line.value),
            style = Hx.type.bodySmall,
            color = colors.text,
            textAlign = TextAlign.End,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
    }
}
