package com.veldario.vpn.ui.account

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import com.veldario.vpn.ui.copy.AppCopy
import com.veldario.vpn.ui.copy.Copy
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.HxButtonStyle
import com.veldario.vpn.ui.design.HxIcons
import com.veldario.vpn.ui.design.HxConfirmDialog
import com.veldario.vpn.ui.shell.AppDestination
import com.veldario.vpn.ui.shell.VeldarioAppViewModel
import com.veldario.vpn.ui.shell.ShellNavigator
import com.veldario.vpn.ui.store.openStore

const val BROADCAST_KIND = "app_broadcast"

/**
 * Keys are lowercase and map lookup is case-sensitive. "percent" and "percentage" share one
 * entry's text, while "fixed" and "flat" share the Persian text but differ in English.
 */
private val COMMISSION_POLICY_WORDS = mapOf(
    "daily" to Copy("روزانه", "daily"),
    "weekly" to Copy("هفتگی", "weekly"),
    "monthly" to Copy("ماهانه", "monthly"),
    "toman" to Copy("به تومان", "in toman"),
    "rial" to Copy("به ریال", "in rial"),
    "usdt" to Copy("به تتر", "in USDT"),
    "usd" to Copy("به دلار", "in dollars"),
    "percent" to Copy("درصدی", "percentage"),
    "percentage" to Copy("درصدی", "percentage"),
    "fixed" to Copy("مبلغ ثابت", "fixed amount"),
    "flat" to Copy("مبلغ ثابت", "flat amount"),
)

private const val RESELLER_TEST_PACKAGE_URI = "https://t.me/example_bot?start=test_account"

/**
 * Both target names are treated as the same destination kind.
 */
private val SUBSCRIPTION_TARGETS = setOf("subscription", "service")

@Composable
fun AccountTabSlot(vm: VeldarioAppViewModel, nav: ShellNavigator) {
    // Sign-out goes through a confirm dialog first.
    var confirmSignOut by rememberSaveable { mutableStateOf(false) }
    val state = vm.accountUiState()
    // onSignOut only raises the dialog flag. Signing out happens solely through the dialog's
    // confirm action.
    AccountScreen(state, AccountActions(
        onSelect = { id -> nav.navigate(id) },
        onImport = { nav.go(AppDestination.Import()) },
        onSubscriptions = { nav.go(AppDestination.Subscriptions) },
        onSettings = { nav.go(AppDestination.Settings) },
        onHelp = { nav.go(AppDestination.Help) },
        onAbout = { nav.go(AppDestination.About) },
        onWallet = { nav.go(AppDestination.Wallet) },
        onStore = { vm.openStore() },
        onGift = { nav.go(AppDestination.Gift) },
        onInvite = { nav.go(AppDestination.Invite) },
        onNotifications = { nav.go(AppDestination.Notifications) },
        onUpdate = { nav.go(AppDestination.Update) },
        onSignOut = { confirmSignOut = true },
        onSignIn = { vm.requestSignIn() },
        onReload = { vm.reload() },
        onRenewOfficial = { vm.openLink(com.veldario.vpn.ui.screens.resellerCustomerRenewalUri()) },
        onTestAccount = { vm.openLink(RESELLER_TEST_PACKAGE_URI) },
    ))
    if (confirmSignOut) {
        // Both confirm and dismiss clear the flag, so the dialog closes either way. On confirm the
        // flag is cleared before the sign-out call.
        HxConfirmDialog(
            title = text(AppCopy.signOutConfirmTitle),
            message = text(AppCopy.signOutConfirmMessage),
            confirmLabel = text(AppCopy.signOutConfirm),
            dismissLabel = text(AppCopy.cancel),
            icon = HxIcons.logout,
            confirmStyle = HxButtonStyle.Danger,
            testTag = "dialog_logout",
            onConfirm = {
                confirmSignOut = false
                vm.signOut()
            },
            onDismiss = { confirmSignOut = false },
        )
    }
}
