package com.veldario.vpn.ui.locations

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.style.TextAlign
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxIcons
import com.veldario.vpn.ui.design.HxSize
import com.veldario.vpn.ui.design.HxSpace
import com.veldario.vpn.ui.design.HxStroke

@Composable
private fun IdleStage(state: SpeedTestSheetState) {
    val colors = Hx.colors
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = HxSpace.sm),
        verticalArrangement = Arrangement.spacedBy(HxSpace.sm),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            // Rings drawn behind the speed icon
            modifier = Modifier.size(HxSize.heroTouch + HxSpace.xxl).drawBehind {
                val c = center
                // Half the shorter side, so the rings stay inside the box even when it is not
                // square.
                val r = size.minDimension / 2f
                // The tinted fill is drawn first so the hairline outline lands on top of its edge.
                drawCircle(colors.accentText.copy(alpha = 0.10f), radius = r, center = c)
                drawCircle(colors.hairline, radius = r, center = c, style = Stroke(width = HxStroke.hairline))
                // The inner ring sits at 65% of the outer radius, leaving a visible gap inside the
                // outline.
                drawCircle(colors.accentText.copy(alpha = 0.35f), radius = r * 0.65f, center = c, style = Stroke(width = HxStroke.line))
            },
            contentAlignment = Alignment.Center,
        ) {
            // A null description makes screen readers skip this decorative icon.
            Icon(
                HxIcons.speed,
                contentDescription = null,
                modifier = Modifier.size(HxSize.iconLarge + HxSpace.sm),
                tint = colors.accentText,
            )
        }
        // With no routes the scope line is left out entirely rather than showing zero counts.
        if (state.routeCount > 0) {
            Text(
                text = LocationsCopy.speedTestScope.with(
                    "routes" to state.routeCount,
                    "countries" to state.countryCount,
                ).text(),
                style = Hx.type.bodyStrong,
                color = colors.text,
                textAlign = TextAlign.Center,
            )
        }
    }
}
