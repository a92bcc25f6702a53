package com.veldario.vpn.ui.locations

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxSize
import com.veldario.vpn.ui.design.HxSpace
import com.veldario.vpn.ui.model.RouteLane

// Card listing the route lanes, each with an icon, a label and a short info line.
@Composable
private fun LanesCard(lanes: List<RouteLane>) {
    val c = Hx.colors
    HxCard {
        Text(
            text = LocationsCopy.lanesTitle.text(),
            style = Hx.type.title,
            color = c.textStrong,
            modifier = Modifier.semantics { testTag = "locations-lanes-card" },
        )
        // Lanes are drawn in declaration order whatever order the caller passes; duplicates are
        // kept, and an empty list leaves only the title.
        for (lane in lanes.sortedBy { it.ordinal }) {
            val (icon, ink) = laneLook(lane)
            Row(
                Modifier.padding(top = HxSpace.md),
                horizontalArrangement = Arrangement.spacedBy(HxSpace.md),
                verticalAlignment = Alignment.Top,
            ) {
                // The icon is decorative, so screen readers skip it and read the label instead.
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    tint = ink,
                    modifier = Modifier.padding(top = HxSpace.xxs).size(HxSize.iconMedium),
                )
                // Taking the remaining width makes long info text wrap instead of pushing the row
                // wider.
                Column(Modifier.weight(1f)) {
                    Text(
                        text = lane.label.text(),
                        style = Hx.type.bodyStrong,
                        color = c.text,
                    )
                    Text(
                        text = lane.info.text(),
                        style = Hx.type.bodySmall,
                        color = c.textMuted,
                    )
                }
            }
        }
    }
}
