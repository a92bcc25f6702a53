/*
 * Groups the bug report screen's event callbacks into one object; each defaults to a no-op, so
 * callers pass only the handlers they use.
 */
package com.veldario.vpn.ui.bugreport

import androidx.compose.runtime.Stable
import com.veldario.vpn.core.bugreport.BugCategory

/**
 * Marked stable, so Compose can skip recomposing a composable when the same actions instance is
 * passed again.
 */
@Stable
class BugReportActions(
    val onBack: () -> Unit = {},
    val onCategory: (BugCategory) -> Unit = {},
    val onMessage: (String) -> Unit = {},
    val onAttachDiagnostics: (Boolean) -> Unit = {},
    val onCaptureWindow: () -> Unit = {},
    val onPickImage: () -> Unit = {},
    val onRemoveScreenshot: () -> Unit = {},
    val onSend: () -> Unit = {},
    val onOpenBot: () -> Unit = {},
    val onCopyRef: () -> Unit = {},
    val onAnother: () -> Unit = {},
    val onOpenThread: () -> Unit = {},
)
