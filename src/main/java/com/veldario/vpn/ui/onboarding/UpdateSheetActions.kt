package com.veldario.vpn.ui.onboarding

import androidx.compose.runtime.Stable

/**
 * Действия листа «Обновление».
 */
@Stable
class UpdateSheetActions(
    val onUpdate: () -> Unit = {},
    val onDismiss: () -> Unit = {},
    val onWebsite: () -> Unit = {},
    val onConnect: () -> Unit = {},
    val onSkip: () -> Unit = {},
)
