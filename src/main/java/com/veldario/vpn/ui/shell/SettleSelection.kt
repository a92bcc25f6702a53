/*
 * Reconciles the view model's selection against the subscriptions, then flags the selection as
 * settled.
 */
package com.veldario.vpn.ui.shell

import com.veldario.vpn.core.model.Subscription

private suspend fun settleSelection(vm: VeldarioAppViewModel, subscriptions: List<Subscription>?) {
  // A null list skips both steps and leaves selectionSettled unchanged.
  if (subscriptions != null) {
    vm.reconcileSelection(subscriptions)
    vm.selectionSettled = true
  }
}
