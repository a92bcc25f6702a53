/*
 * Serves the pairing host by delegating to the view model and to TelegramPairDeps. saveSession
 * records whether a mobile session already existed and then stores the token. afterSignIn later
 * passes that flag to the view model. saveSession must therefore run before afterSignIn for the
 * flag to describe this pairing.
 */
package com.veldario.vpn.ui.shell

import com.veldario.vpn.core.network.TelegramPairSession
import com.veldario.vpn.ui.onboarding.TelegramPairCopy

/** ViewModel-backed [TelegramPairHost]. */
internal class ViewModelTelegramPairHost(
    private val vm: VeldarioAppViewModel,
    private val deps: TelegramPairDeps,
) : TelegramPairHost {
    // Whether a mobile session already existed before the paired one was saved.
    private var hadSession = false

    override suspend fun saveSession(session: TelegramPairSession): Boolean {
        // This is checked before the token is written, so the flag reflects the state before this
        // pairing.
        hadSession = vm.repository.hasMobileSession()
        return try {
            vm.repository.saveMobileSessionToken(session.token)
            true
        } catch (_: Throwable) {
            // Any failure becomes false, and hadSession keeps the value read above.
            false
        }
    }

    override suspend fun afterSignIn(session: TelegramPairSession) {
        vm.afterPairSignIn(session, hadSession)
    }

    override fun onConfirmed() {
        vm.requestSignIn()
    }

    override fun onApprovedInBackground() {
        // Title and body are resolved in the view model's current language at the moment of
        // posting.
        val lang = vm.language
        deps.notifyApproved(
            TelegramPairCopy.approvedTitle.resolve(lang),
            TelegramPairCopy.approvedBody.resolve(lang),
        )
    }

    override fun onForeground() {
        // This only clears the notification and leaves view model state unchanged.
        deps.dismissApproved()
    }
}
