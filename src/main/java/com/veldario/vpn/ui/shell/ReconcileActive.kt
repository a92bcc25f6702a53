/*
 * Hands an ActiveKey's subscriptions to the view model's active-profile reconciliation.
 */
package com.veldario.vpn.ui.shell

private suspend fun reconcileActive(vm: VeldarioAppViewModel, key: ActiveKey) {
  vm.reconcileActiveProfile(key.subscriptions)
}
