/*
 * Holds a reusable LazyItemScope composable lambda for use as a lazy list item. It shows an
 * offline banner with a title, a message, the Caution tone and the offline icon.
 */
package com.veldario.vpn.ui.account

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.HxBanner
import com.veldario.vpn.ui.design.HxIcons
import com.veldario.vpn.ui.design.HxTone

internal object ComposableSingletonsSubscriptionsScreen {
    internal val offlineBanner: @Composable LazyItemScope.() -> Unit = {
        HxBanner(
            text(AccountCopy.offlineTitle),
            text(AccountCopy.offlineMessage),
            HxTone.Caution,
            icon = HxIcons.offline,
        )
    }
}
