/*
 * Groups the saved and current subscription and profile ids, connection phase, subscription list,
 * selection and switch guard into one value that compares field by field.
 */
package com.veldario.vpn.ui.shell

import com.veldario.vpn.core.model.Subscription
import com.veldario.vpn.core.vpn.VpnConnectionPhase

internal data class SelectionKey(
  val savedSubscriptionId: String?,
  val savedProfileId: String?,
  val phase: VpnConnectionPhase,
  val profileId: String?,
  val subscriptionId: String?,
  val subscriptions: List<Subscription>?,
  val selectedId: String?,
  val switchGuard: Long,
)
