/*
 * Renders a card listing a country's route lanes, one row per lane in list order. Each row shows
 * an accent-coloured monospace glyph chosen from the lane's kind, the lane name and a muted note.
 * A status leader is appended only for overlay lanes, and all colours come from the shared Hx
 * theme.
 */
package com.veldario.vpn.ui.locations

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.veldario.vpn.ui.copy.UiText
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.VeldarioMotion
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxBadge
import com.veldario.vpn.ui.design.HxCard
import com.veldario.vpn.ui.design.HxLine
import com.veldario.vpn.ui.design.HxSectionLabel
import com.veldario.vpn.ui.design.HxShapes
import com.veldario.vpn.ui.design.HxSize
import com.veldario.vpn.ui.design.HxSpace
import com.veldario.vpn.ui.design.HxType
import com.veldario.vpn.ui.design.LineRole
import com.veldario.vpn.ui.model.LaneKind
import com.veldario.vpn.ui.model.RouteLane


@Composable
private fun LanesCard(lanes: List<RouteLane>) {
    // The panel is hidden entirely with no lanes — never an empty card.
    if (lanes.isEmpty()) return
    // Colours are read once here and shared by every row below.
    val c = Hx.colors
    // Because an empty list returns early, this test tag appears only when at least one lane
    // exists.
    HxCard(Modifier.fillMaxWidth(), testTag = "country_lanes") {
        HxSectionLabel(text(UiText.Raw("Available lanes")))
        // Nothing keys or filters the list, so duplicate entries produce duplicate rows.
        lanes.forEach { lane ->
            Row(
                Modifier.fillMaxWidth().padding(vertical = HxSpace.xxs),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(HxSpace.xxs)
            ) {
                androidx.compose.material3.Text(
                    laneGlyph(lane.kind), fontFamily = HxType.mono,
                    fontSize = 12.sp, fontWeight = FontWeight.SemiBold, color = c.accent
                )
                // spacedBy also applies on both sides of this spacer, so the glyph sits three xxs
                // gaps plus the spacer from the name, while other items get one gap.
                Spacer(Modifier.width(HxSpace.xxs))
                HxLine(1, lane.name)
                // weight(1f) gives the note all leftover width, which pushes the overlay leader to
                // the trailing edge.
                HxLine(1, Modifier.weight(1f), lane.note, LineRole.Caption, color = c.textMuted)
                // Only the overlay lane carries a LIVE status leader.
                if (lane.kind == LaneKind.Overlay) StatusLeader(HxBadge.Success, "live")
            }
        }
    }
}

