package com.veldario.vpn.ui.onboarding

import androidx.compose.runtime.Stable

/**
 * Callbacks the import sheet emits; every one defaults to a no-op.
 */
@Stable
class ImportSheetActions(
    val onLinkChange: (String) -> Unit = {},
    val onPaste: () -> Unit = {},
    // Fill the field from a QR code / image.
    val onScanQr: () -> Unit = {},
    val onPickImage: () -> Unit = {},
    // Open the nickname step.
    val onOpenNickname: () -> Unit = {},
    val onNicknameChange: (String) -> Unit = {},
    // Submit the link plus an optional nickname.
    val onAdd: () -> Unit = {},
    val onDone: () -> Unit = {},
    val onDismiss: () -> Unit = {},
    val onChangeLink: () -> Unit = {},
    val onContinue: () -> Unit = {},
    val onOpenBot: () -> Unit = {},
)
