package com.veldario.vpn.ui.onboarding

import androidx.compose.runtime.Stable

/**
 * Действия вводного тура: [onFinish] вызывается по его завершении.
 */
@Stable
class TutorialActions(
    val onFinish: () -> Unit = {},
)
