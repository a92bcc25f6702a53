package com.veldario.vpn.ui.locations

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import com.veldario.vpn.ui.design.HX
import com.veldario.vpn.ui.design.HxDivider
import com.veldario.vpn.ui.design.HxSpace

// Width of the leading flag cell of each row; group dividers are inset past it.
private val RowFlag = HX.sizes.TouchTarget

// Rows of a location group, keyed by item, with an inset divider above each row after the first.
@Composable
private fun ColumnScope.LocationGroupContent(
    items: List<LocationItem>,
    row: @Composable (index: Int, item: LocationItem) -> Unit,
) {
    // Keying by item keeps each row's composition state with its item when the list reorders.
    items.forEachIndexed { index, item ->
        key(item.key) {
            // The divider sits inside the key so it moves with its row; the first row gets none.
            if (index > 0) {
                HxDivider(
                    leftSpacer = HxSpace.md + RowFlag + HxSpace.xs + HxSpace.md,
                )
            }
            row(index, item)
        }
    }
}
