/*
 * Holds a single reusable RowScope composable lambda that shows the account update action as an
 * HxTag in the Working tone.
 */
package com.veldario.vpn.ui.account

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.HxTag
import com.veldario.vpn.ui.design.HxTone

internal object ComposableSingletonsAccountScreen {
    internal val updateTag: @Composable RowScope.() -> Unit = {
        HxTag(text(AccountCopy.updateAction), tone = HxTone.Working)
    }
}
