package com.veldario.vpn.ui.about

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import com.veldario.vpn.platform.Clipboard
import com.veldario.vpn.ui.components.QrCodeBitmapFactory
import com.veldario.vpn.ui.copy.HxFormat
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxBottomSheet
import com.veldario.vpn.ui.design.HxButton
import com.veldario.vpn.ui.design.HxButtonStyle
import com.veldario.vpn.ui.design.HxIcons
import com.veldario.vpn.ui.design.HxShapes
import com.veldario.vpn.ui.design.HxSize
import com.veldario.vpn.ui.design.HxSpace

/**
 * "Share the app" bottom sheet: a white QR panel, the link, and a single tonal copy button whose label flips to
 * `copied` once the link was written to the clipboard. The QR encodes the same share [url] the link row shows;
 * nothing is fetched. Copy goes through the shared [Clipboard] seam.
 */
@Composable
internal fun ShareAppSheet(url: String, onDismiss: () -> Unit) {
    val colors = Hx.colors
    // Not keyed on url, so a copied label persists if url changes while the sheet is shown.
    var copied by remember { mutableStateOf(false) }
    // Rasterized once per url; null when encoding fails, in which case no QR is drawn.
    val bitmap = remember(url) {
        runCatching { QrCodeBitmapFactory.create(url, sizePx = 512) }.getOrNull()
    }
    HxBottomSheet(onDismiss = onDismiss, title = ShareApp.title.text(), testTag = "about_share_app_sheet") {
        Text(
            text = ShareApp.intro.text(),
            color = colors.textMuted,
            style = Hx.type.bodySmall,
        )
        // White panel behind the QR code.
        Box(
            modifier = Modifier.fillMaxWidth().padding(vertical = HxSpace.md),
            contentAlignment = Alignment.Center,
        ) {
            // The padding leaves a white margin around the code, so it keeps a light quiet zone on
            // dark themes.
            Box(
                modifier = Modifier
                    .background(Color.White, HxShapes.card)
                    .padding(HxSpace.md),
                contentAlignment = Alignment.TopStart,
            ) {
                // When encoding failed, the white panel still draws, as an empty padded square.
                bitmap?.let {
                    Image(
                        bitmap = it,
                        contentDescription = ShareApp.title.text(),
                        modifier = Modifier.size(HxSize.heroTouch * 3).testTag("about_share_app_qr"),
                    )
                }
            }
        }
        Text(
            text = HxFormat.ltr(url.removePrefix("https://")),
            modifier = Modifier.fillMaxWidth(),
            color = colors.textStrong,
            textAlign = TextAlign.Center,
            style = Hx.type.bodyStrong,
            // The link is forced left-to-right so its slashes keep their order in right-to-left locales.
        )
        val copyLabel = (if (copied) ShareApp.copied else ShareApp.copyLink).text()
        // Keyed on url so the click lambda stays the same object across recompositions. The label
        // shows copied only while the last write returned true; a failed write sets it back to the
        // copy label.
        val onCopy = remember(url) { { copied = Clipboard.writeText(url) } }
        HxButton(
            text = copyLabel,
            onClick = onCopy,
            modifier = Modifier.fillMaxWidth().padding(top = HxSpace.md),
            style = HxButtonStyle.Tonal,
            leadingIcon = HxIcons.copy,
            testTag = "about_share_app_copy",
        )
    }
}
