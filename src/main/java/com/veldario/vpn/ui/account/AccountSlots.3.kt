package com.veldario.vpn.ui.account

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.veldario.vpn.ui.copy.currentLanguage
import com.veldario.vpn.ui.renew.RenewActions
import com.veldario.vpn.ui.renew.RenewScreen
import com.veldario.vpn.ui.shell.AppDestination
import com.veldario.vpn.ui.shell.VeldarioAppViewModel
import com.veldario.vpn.ui.shell.ShellNavigator

// Builds the renew screen state and its remembered actions.
@Composable
fun RenewSlot(vm: VeldarioAppViewModel, nav: ShellNavigator) {
    // Rebuilt on every recomposition for the current language.
    val state = vm.renewUiState(currentLanguage)
    // Each callback is remembered against the vm or nav it captures, so recompositions reuse the
    // same lambda instances and a new one is made only when that vm or nav changes.
    val actions = RenewActions(onBack = remember(nav) { nav::back },
        onTogglePromo = remember<(String) -> Unit>(vm) { { vm.toggleRenewPromo(it) } },
        onSelectPlan = remember<(String) -> Unit>(vm) { { id -> vm.selectRenewPlan(id) } },
        onSelectSubscription = remember<(String) -> Unit>(vm) { { id -> vm.selectRenewSubscription(id) } },
        onSelectPaymentMethod = remember<(String) -> Unit>(vm) { { id -> vm.selectRenewPaymentMethod(id) } },
        onCreateInvoice = remember<(String) -> Unit>(vm) { { id -> vm.createRenewInvoice(id) } },
        onImportSubscription = remember(nav) { { nav.go(AppDestination.Import()) } })
    RenewScreen(state, actions)
}
