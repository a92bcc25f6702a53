/*
 * Forwards a screenshot file for a help draft to the view model and returns whatever its
 * attachScreenshot call returns.
 */
package com.veldario.vpn.ui.help

import com.veldario.vpn.platform.Context
import com.veldario.vpn.ui.shell.VeldarioAppViewModel
import java.io.File

internal suspend fun attachHelpScreenshot(
    vm: VeldarioAppViewModel,
    context: Context,
    draft: HelpDraft,
    file: File,
) = vm.attachScreenshot(context, draft, file)
