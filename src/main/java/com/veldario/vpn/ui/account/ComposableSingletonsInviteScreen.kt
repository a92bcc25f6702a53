/*
 * Holds a reusable ColumnScope composable lambda that renders the three invite steps through
 * StepList.
 */
package com.veldario.vpn.ui.account

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.veldario.vpn.ui.copy.text

internal object ComposableSingletonsInviteScreen {
    /**
     * As an object field, this lambda is created once and shared by every caller.
     */
    internal val inviteSteps: @Composable ColumnScope.() -> Unit = {
        StepList(
            listOf(
                text(AccountCopy.inviteStep1),
                text(AccountCopy.inviteStep2),
                text(AccountCopy.inviteStep3),
            ),
        )
    }
}
