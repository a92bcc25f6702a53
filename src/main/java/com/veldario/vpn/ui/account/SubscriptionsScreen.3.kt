package com.veldario.vpn.ui.account

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.veldario.vpn.ui.components.QrCodeBitmapFactory
import com.veldario.vpn.ui.copy.AppCopy
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxIconButton
import com.veldario.vpn.ui.design.HxIcons
import com.veldario.vpn.ui.design.HxShapes
import com.veldario.vpn.ui.design.HxSize
import com.veldario.vpn.ui.design.HxSkeleton
import com.veldario.vpn.ui.design.HxSpace

@Composable
private fun QrTile(qr: SubscriptionQrUi) {
    val colors = Hx.colors
    // Null when the code can't be generated; a skeleton is shown instead.
    val bitmap = remember(qr.link) {
        // Any exception from the factory is turned into null, so a link that can't be encoded
        // shows the skeleton instead of failing composition.
        runCatching { QrCodeBitmapFactory.create(qr.link, 512) }.getOrNull()
    }
    // The image and the skeleton share this size, so the tile keeps the same dimensions whether or
    // not a bitmap exists.
    val moduleSize = HxSize.heroTouch * 3
    Box(
        modifier = Modifier
            .background(colors.surface2, HxShapes.sheet)
            .padding(HxSpace.md),
        contentAlignment = Alignment.Center,
    ) {
        // The code sits on its own padded, contrasting background rather than directly on
        // surface2.
        val quietZone = Modifier
            .background(colors.textStrong, HxShapes.card)
            .padding(HxSpace.md)
        Box(modifier = quietZone, contentAlignment = Alignment.Center) {
            if (bitmap != null) {
                Image(
                    bitmap = bitmap,
                    contentDescription = AccountCopy.qrDescription.with("name" to qr.name).text(),
                    modifier = Modifier
                        .size(moduleSize)
                        .testTag("subscriptions_qr_image"),
                )
            } else {
                HxSkeleton(modifier = Modifier.size(moduleSize), shape = HxShapes.control)
            }
        }
    }
}

@Composable
private fun RowScope.SubscriptionsTopBarActions(state: SubscriptionsUiState, actions: SubscriptionsActions) {
    RefreshAllButton(
        refreshing = state.refreshingAll,
        enabled = !state.loading && state.cards.isNotEmpty(),
        onClick = actions.onRefreshAll,
    )
    HxIconButton(
        HxIcons.add,
        AppCopy.addSubscription.text(),
        actions.onAdd,
        testTag = "subscriptions_add",
    )
}
