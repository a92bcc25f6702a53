package com.veldario.vpn.desktop.ui.pages

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.veldario.vpn.desktop.ui.DesktopCopy
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxStatusDot
import com.veldario.vpn.ui.design.HxColors
import com.veldario.vpn.ui.design.HxFlag
import com.veldario.vpn.ui.design.HxShapes
import com.veldario.vpn.ui.design.HxSize
import com.veldario.vpn.ui.design.HxSpace
import com.veldario.vpn.ui.design.HxTone

// Card content of the quick switch panel: lists up to five locations, each as a clickable row.
@Composable
private fun ColumnScope.QuickSwitchContent(
    quick: List<QuickLocation>,
    onClick: (QuickLocation) -> Unit,
    colors: HxColors,
) {
    PanelTitle(DesktopCopy.panelQuickSwitch)
    // At most the first five entries are shown, in list order. An empty list leaves only the
    // title. The click lambda is remembered per location so recomposition doesn't hand clickable a
    // new instance.
    quick.take(5).forEach { location ->
        val rowClick = remember(onClick, location) { { onClick(location) } }
        // Clip comes before clickable so the press ripple stays inside the chip shape. Padding
        // comes after, so the padded area is still clickable. Rows for unavailable locations are
        // not clickable.
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 40.dp)
                .clip(HxShapes.chip)
                .clickable(
                    enabled = location.available,
                    role = Role.Button,
                    onClick = rowClick,
                )
                .padding(horizontal = HxSpace.sm),
            horizontalArrangement = Arrangement.spacedBy(HxSpace.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            HxFlag(location.countryCode, size = HxSize.iconMedium + HxSpace.xs)
            // weight(1f) gives the name the leftover width, so a long name is cut to one
            // ellipsized line and the trailing dot stays visible.
            Text(
                text(location.name),
                Modifier.weight(1f),
                color = if (location.available) colors.text else colors.textFaint,
                style = Hx.type.label,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Only the current location gets the verified dot.
            if (location.current) HxStatusDot(tone = HxTone.Verified)
        }
    }
}
