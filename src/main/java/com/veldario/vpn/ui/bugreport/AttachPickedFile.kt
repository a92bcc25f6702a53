/*
 * Forwards a user-picked file to the view model for attachment to the draft.
 */
package com.veldario.vpn.ui.bugreport

import com.veldario.vpn.ui.shell.VeldarioAppViewModel

import java.io.File

internal suspend fun attachPickedFile(vm: VeldarioAppViewModel, draft: BugDraft, file: File) {
    vm.attachFile(draft, file)
}
