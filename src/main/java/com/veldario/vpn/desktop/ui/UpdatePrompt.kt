package com.veldario.vpn.desktop.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.veldario.vpn.core.telemetry.TelemetryGate
import com.veldario.vpn.ui.copy.Copy
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.HxConfirmDialog
import com.veldario.vpn.ui.design.HxIcons
import com.veldario.vpn.ui.shell.AppDestination
import com.veldario.vpn.ui.shell.VeldarioAppViewModel
import com.veldario.vpn.ui.shell.ShellNavigator
import com.veldario.vpn.ui.shell.updateUi

private val promptTitle = Copy(
    "نسخهٔ {version} آماده نصب است", "Version {version} is ready to install",
)
private val promptBody = Copy(
    "نسخهٔ تازه مشکلات را برطرف می‌کند و اتصال را پایدارتر می‌کند. برنامه فایل را دانلود و پیش از نصب بررسی می‌کند.",
    "The new version fixes problems and makes the connection steadier. The app downloads the file and checks it before installing.",
)
private val promptNow = Copy("به‌روزرسانی", "Update now")
private val promptLater = Copy("بعداً", "Later")

/**
 * A prompt that an optional update is available. Both controls close it:
 *  - **Update now** — records the prompt in [UpdatePromptMemory] and opens
 *    the Update screen;
 *  - **Later** — records the prompt in [UpdatePromptMemory] and closes it.
 *
 * Nothing is shown in a test run, when the update is mandatory, already
 * downloading or ready, or when this version was closed here or prompted
 * recently.
 */
@Composable
fun UpdatePromptHost(vm: VeldarioAppViewModel, nav: ShellNavigator) {
    // No prompt during a test run.
    if (TelemetryGate.testRun) return

    val update = vm.updateUi() ?: return
    val info = vm.update.optional ?: return
    // Prompts only for an available update that is not mandatory, downloading or ready.
    if (!update.available || update.mandatory || update.downloading || update.ready) return
    val code = info.versionCode
    // Remembered per composition and compared with versionCode, so either button closes the dialog
    // at once, and a different version code can prompt again.
    var dismissedFor by remember { mutableStateOf<Int?>(null) }
    if (dismissedFor == code || UpdatePromptMemory.shownRecently(code)) return

    // Prefers the label from updateUi, then versionName from the optional update info.
    val version = update.versionLabel ?: info.versionName ?: ""
    val title = text(promptTitle.with("version" to version))
    val body = text(promptBody)
    val now = text(promptNow)
    val later = text(promptLater)

    HxConfirmDialog(
        title = title,
        message = body,
        confirmLabel = now,
        dismissLabel = later,
        onConfirm = { UpdatePromptMemory.markShown(code); dismissedFor = code; nav.go(AppDestination.Update) },
        onDismiss = { UpdatePromptMemory.markShown(code); dismissedFor = code },
        icon = HxIcons.update,
        testTag = "update_prompt",
    )
}
