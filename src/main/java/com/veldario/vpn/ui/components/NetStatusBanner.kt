/*
 * Renders the current value of the NetStatus banner flow as an HxBanner, using the status's
 * Persian title and body. When closable, the user can dismiss it, which calls NetStatus.hide with
 * that banner's id.
 */
package com.veldario.vpn.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import com.veldario.vpn.core.network.NetStatus
import com.veldario.vpn.ui.copy.AppCopy
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.HxBanner
import com.veldario.vpn.ui.design.HxTone

/**
 * Shows the current network status banner, if any; "info" banners use the working tone,
 * all others the caution tone.
 */
@Composable
fun NetStatusBanner(
  modifier: Modifier = Modifier,
  closable: Boolean = true,
  testTag: String? = null,
) {
  // collectAsState with no initial value reads a StateFlow, so this recomposes when the banner
  // changes; a null value returns early and draws nothing.
  val status = NetStatus.banner.collectAsState().value ?: return
  // A missing title becomes an empty string. The dismiss lambda is remembered per status, so it
  // stays stable across recompositions and always hides that status's id. With closable false,
  // both the action and its label are null.
  HxBanner(
    title = status.titleFa.orEmpty(),
    message = status.bodyFa,
    tone = if (status.level == "info") HxTone.Working else HxTone.Caution,
    modifier = modifier,
    onDismiss = if (closable) remember(status) { { NetStatus.hide(status.id) } } else null,
    dismissLabel = if (closable) AppCopy.close.text() else null,
    testTag = testTag,
  )
}
