package com.veldario.vpn.ui.locations

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxGradients
import com.veldario.vpn.ui.design.HxIcons
import com.veldario.vpn.ui.design.HxShapes
import com.veldario.vpn.ui.design.HxSize
import com.veldario.vpn.ui.design.HxSpace

@Composable
private fun ConnectOrb(item: LocationItem) {
    val colors = Hx.colors
    val active = item.link.active
    // The connect / "verified" affordance. When the link is active it is alight in the tone colour;
    // otherwise it is a calm ice disc with the neutral on-ice glyph.
    val size = HxSize.leadingTile + HxSpace.xs
    // The orb is one xs step larger than the leading tile.
    Box(
        modifier = Modifier
            .size(size)
            .then(
                if (active) {
                    Modifier
                        .background(colors.toneSoft(item.tone), HxShapes.pill)
                        .border(HxSize.hairline, colors.tone(item.tone).copy(alpha = 0.5f), HxShapes.pill)
                } else {
                    Modifier.background(HxGradients.ice(colors), HxShapes.pill)
                },
            ),
        contentAlignment = Alignment.Center,
    ) {
        // The check glyph depends only on Verified, whatever active is; active changes just the
        // tint and the background.
        val glyph = if (item.link == LocationLink.Verified) HxIcons.Check else HxIcons.Connect
        val glyphColor = if (active) colors.tone(item.tone) else colors.onIce
        Icon(imageVector = glyph, contentDescription = null, modifier = Modifier.size(HxSize.icon), tint = glyphColor)
    }
}

/**
 * The **Recents** band — a row of tiles of recently used locations, in the order of [items]; tapping
 * one selects that location.
 *
 * [sharedFor] decides whether a tile is shown as shared, and [beatFor] supplies the [TapBeat] of each
 * tile. With fewer than three items the row is padded with empty slots.
 */
@Composable
fun RecentTiles(
    items: List<LocationItem>,
    onSelect: (LocationItem) -> Unit,
    modifier: Modifier = Modifier,
    sharedFor: (LocationItem) -> Boolean = { it.isSharedTile() },
    beatFor: (LocationItem) -> TapBeat = { it.tapBeatOf() },
) {
    // Tiles and spacers all take weight 1f and share the width equally. With 1 item, two spacers
    // are added and the tile gets a third of the row. With 5 items the spacer count is zero and
    // the five tiles split the row.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .testTag("locations_recents"),
        horizontalArrangement = Arrangement.spacedBy(HxSpace.sm),
        verticalAlignment = Alignment.Top,
    ) {
        // Keying each tile by item.key ties its composition state to the location, so state
        // follows the item when the recents reorder rather than staying at a slot.
        items.forEach { item ->
            key(item.key) {
                RecentTile(
                    item = item,
                    onClick = { onSelect(item) },
                    modifier = Modifier.weight(1f),
                    shared = sharedFor(item),
                    beat = beatFor(item),
                )
            }
        }
        // Keep a three-slot grid even when fewer recents exist, so a lone tile does not stretch full-bleed.
        repeat(3 - items.size.coerceAtMost(3)) { Spacer(Modifier.weight(1f)) }
    }
}
