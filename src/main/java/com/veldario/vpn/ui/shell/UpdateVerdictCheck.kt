/*
 * Asks AppUpdateService for the update verdict for the given version code and app context, turning
 * a null result into an IllegalStateException thrown to the suspending caller.
 */
package com.veldario.vpn.ui.shell

import com.veldario.vpn.core.update.AppUpdateService
import com.veldario.vpn.core.update.UpdateVerdict

/** Проверка обновлений для текущего кода версии. */
internal class UpdateVerdictCheck(
    private val updateCurrentCode: Int,
    private val viewModel: VeldarioAppViewModel,
) {
    suspend operator fun invoke(): UpdateVerdict =
        AppUpdateService.checkVerdict(updateCurrentCode, viewModel.appContext) ?: error("no update manifest")
}
