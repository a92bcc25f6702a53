package com.veldario.vpn.ui.account

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxButton
import com.veldario.vpn.ui.design.HxButtonSize
import com.veldario.vpn.ui.design.HxButtonStyle
import com.veldario.vpn.ui.design.HxColors
import com.veldario.vpn.ui.design.HxIcons
import com.veldario.vpn.ui.design.HxShapes
import com.veldario.vpn.ui.design.HxSize
import com.veldario.vpn.ui.design.HxSpace

// Content of the QR bottom sheet: the title, the QR tile, the message, the warning
// row, and the copy and save buttons.
@Composable
private fun ColumnScope.SubscriptionQrSheetContent(
    subscription: SubscriptionQrUi,
    colors: HxColors,
    actions: SubscriptionsActions,
) {
    Text(
        text = subscription.name,
        style = Hx.type.title,
        color = colors.accentText,
    )
    // Full width with centred content puts the QR tile in the middle of the sheet.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = HxSpace.sm),
        contentAlignment = Alignment.Center,
    ) {
        QrTile(qr = subscription)
    }
    Text(
        text = text(AccountCopy.qrMessage),
        style = Hx.type.body,
        color = colors.text,
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth(),
    )
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.cautionSoft, HxShapes.control)
            .padding(HxSpace.md),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(HxSpace.md),
    ) {
        // The icon is decorative, so a null content description keeps screen readers from
        // announcing it; the warning text beside it carries the meaning.
        Icon(
            imageVector = HxIcons.warning,
            contentDescription = null,
            tint = colors.caution,
            modifier = Modifier.size(HxSize.iconMedium),
        )
        // Weight 1 gives the text the width left after the icon, so long copy wraps inside the row
        // instead of pushing the icon out.
        Text(
            text = text(AccountCopy.qrWarning),
            style = Hx.type.bodySmall,
            color = colors.text,
            modifier = Modifier.weight(1f),
        )
    }
    // Top alignment keeps the two buttons' tops level if their heights differ.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = HxSpace.xs),
        horizontalArrangement = Arrangement.spacedBy(HxSpace.sm),
        verticalAlignment = Alignment.Top,
    ) {
        // Both buttons take weight 1, so they split the row width equally whatever their labels.
        // The test tag is a lookup key for UI tests, so renaming it breaks any test that finds
        // this button by it.
        ConfirmingButton(
            label = text(AccountCopy.copyLink),
            confirmedLabel = text(AccountCopy.linkCopied),
            testTag = "subscriptions_copy_link",
            onClick = actions.onCopyLink,
            modifier = Modifier.weight(1f),
        )
        HxButton(
            label = text(AccountCopy.saveQr),
            onClick = actions.onSaveQr,
            testTag = "subscriptions_qr_save",
            style = HxButtonStyle.Outline,
            size = HxButtonSize.Medium,
            leadingIcon = HxIcons.download,
            modifier = Modifier.weight(1f),
        )
    }
    Spacer(Modifier.height(HxSpace.xs))
}
