@file:JvmName("SubscriptionsScreenKt")

package com.veldario.vpn.ui.account

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxBottomSheet
import com.veldario.vpn.ui.design.HxButton
import com.veldario.vpn.ui.design.HxButtonVariant
import com.veldario.vpn.ui.design.HxColors
import com.veldario.vpn.ui.design.HxShapes
import com.veldario.vpn.ui.design.HxSize
import com.veldario.vpn.ui.design.HxSkeleton
import com.veldario.vpn.ui.design.HxSpace
import com.veldario.vpn.ui.design.HxType
import com.veldario.vpn.ui.design.Primitives

// Placeholder shown while the subscriptions load.
@Composable
private fun SubscriptionsSkeleton() {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = HxSpace.gutter)
            .testTag("subscriptions_loading"),
        verticalArrangement = Arrangement.spacedBy(HxSpace.stack),
    ) {
        HxSkeleton(modifier = Modifier.fillMaxWidth(0.4f).height(HxSpace.lg), shape = HxShapes.chip)
        repeat(3) {
            // Three card-shaped placeholders, each three tall rows high, stand in for the list
            // while it loads.
            HxSkeleton(
                modifier = Modifier.fillMaxWidth().height(HxSize.rowTall * 3),
                shape = HxShapes.card,
            )
        }
    }
}

/**
 * Bottom sheet showing one subscription's config as a QR code, encoded locally from the
 * payload text.
 */
@Composable
private fun SubscriptionQrSheet(qr: SubscriptionQrUi, actions: SubscriptionsActions) {
    val colors: HxColors = Hx.colors
    HxBottomSheet(
        onDismiss = actions.onDismissQr,
        title = AccountCopy.qrTitle.text(),
        testTag = "subscriptions_qr_sheet",
        content = {
            // Names the app the QR opens in; only an empty name drops the line, leaving a small gap.
            if (qr.appName.isEmpty()) {
                Spacer(Modifier.height(HxSpace.xs2))
            } else {
                Text(
                    text = AccountCopy.qrIntro(qr.appName),
                    style = HxType.bodySm,
                    color = colors.textMuted,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.testTag(HxTestTags.SUBSCRIPTIONS_QR_SHEET_TITLE),
                )
                Spacer(Modifier.height(HxSpace.xs))
            }
            // Light card holding the QR modules, so cameras can scan it in both themes.
            val qrMatrix = remember(qr.payload) { encodeQr(qr.payload) }
            Box(
                modifier =
                    Modifier
                        .align(Alignment.CenterHorizontally)
                        .size(HxSize.qrCard)
                        .clip(HxShapes.card)
                        .background(Primitives.Slate50)
                        .padding(HxSpace.sm)
                        .testTag(HxTestTags.SUBSCRIPTIONS_QR_IMAGE),
                contentAlignment = Alignment.Center,
            ) {
                // A null matrix from encodeQr gets a text placeholder instead of an empty card, so
                // the sheet keeps its layout.
                if (qrMatrix != null) {
                    // The canvas sits inside the padded qrCard box, leaving a light margin around
                    // the code.
                    Canvas(modifier = Modifier.size(HxSize.qrImage)) {
                        // Modules are square and fill the canvas width, e.g. a 200 px canvas and a
                        // 25-module matrix give 8 px per module. This relies on the matrix having
                        // as many rows as columns.
                        val moduleSize = size.width / qrMatrix.size
                        // Row maps to the y offset and column to the x offset. Only dark modules
                        // are painted; light ones let the card's light background show through.
                        qrMatrix.forEachIndexed { row, cells ->
                            cells.forEachIndexed { col, dark ->
                                if (dark) {
                                    // Black on the light card keeps the code high-contrast
                                    // whatever theme colors are active.
                                    drawRect(
                                        color = Primitives.Black,
                                        topLeft = Offset(col * moduleSize, row * moduleSize),
                                        size = Size(moduleSize, moduleSize),
                                    )
                                }
                            }
                        }
                    }
                } else {
                    // A fixed literal, not localized copy, so tests can find it by the fallback
                    // tag.
                    Text(
                        text = "QR",
                        style = HxType.uiBody,
                        color = Primitives.Black,
                        modifier = Modifier.testTag(HxTestTags.SUBSCRIPTIONS_QR_FALLBACK),
                    )
                }
            }
            Spacer(Modifier.height(HxSpace.sm))
            // Dismiss button, reusing the "Cancel" copy.
            HxButton(
                label = AccountCopy.actionCancel.text(),
                onClick = actions.onDismissQr,
                variant = HxButtonVariant.Secondary,
                modifier = Modifier.fillMaxWidth().testTag(HxTestTags.SUBSCRIPTIONS_QR_CANCEL),
            )
        },
    )
}
