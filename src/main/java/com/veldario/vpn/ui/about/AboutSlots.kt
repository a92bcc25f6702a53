/*
 * Connects the About screen to the app view model and shell navigator. It turns navigation, link
 * and bug-report calls into remembered callbacks, bundled in AboutActions. Local Compose state
 * tracks three things: whether the licences sheet is open, whether an update check is running, and
 * when the last check finished. aboutUiState merges these with the view model's update info and
 * fixed version numbers. A check runs in the composition's coroutine scope, and its finish time
 * starts a timer that later clears the "just checked" flag.
 */
package com.veldario.vpn.ui.about

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue

import com.veldario.vpn.brand.AppBrand
import com.veldario.vpn.ui.bugreport.openBugReport
import com.veldario.vpn.ui.screens.accountDataManagementUri
import com.veldario.vpn.ui.screens.privacyPolicyUri
import com.veldario.vpn.ui.screens.termsOfServiceUri
import com.veldario.vpn.ui.shell.AppDestination
import com.veldario.vpn.ui.shell.VeldarioAppViewModel
import com.veldario.vpn.ui.shell.ShellNavigator
import com.veldario.vpn.ui.shell.updateUi

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Dispatcher adapter for [AboutScreen]. Owns the real nav callbacks and the
 * update-check / licences flow state.
 */
@Composable
fun AboutSlot(
    vm: VeldarioAppViewModel,
    nav: ShellNavigator,
) {
    val scope = rememberCoroutineScope()
    // Saved with rememberSaveable so the licences sheet stays open across configuration changes,
    // unlike checking and checkedAt, which restart as false and 0.
    var showLicences by rememberSaveable { mutableStateOf(false) }
    var checking by remember { mutableStateOf(false) }
    // Timestamp of the last finished check; 0 means no recent check, so any positive value marks
    // the caption as showing.
    var checkedAt by remember { mutableLongStateOf(0L) }

    // "Checked up to date" caption holds briefly, then clears.
    LaunchedEffect(checkedAt) {
        // Each new non-zero key restarts this effect and cancels the old wait, so the caption
        // stays for 4000 ms after the latest check and then resets to 0.
        if (checkedAt > 0L) { delay(CHECKED_HOLD_MS); checkedAt = 0L }
    }

    val uiState = vm.aboutUiState(
        checking = checking,
        checkedJustNow = checkedAt > 0L,
        showLicences = showLicences,
    )

    val onBack = remember(nav) { nav::back }
    val onUpdate = remember(nav) { { nav.go(AppDestination.Update); Unit } }
    val onCheckForUpdates = remember(scope, vm) {
        {
            // The flag blocks a second launch while a check is running, so repeated taps start
            // only one check.
            if (!checking) {
                checking = true
                scope.launch {
                    val started = System.currentTimeMillis()
                    // Cap the check at CHECK_TIMEOUT_MS, then keep "Checking…"
                    // visible for at least CHECK_BEAT_MS.
                    withTimeoutOrNull(CHECK_TIMEOUT_MS) { vm.update.checkNow() }
                    val spent = System.currentTimeMillis() - started
                    // For example, a check that returns after 200 ms waits 400 ms more; a check
                    // cut off at the 15000 ms timeout waits none, and its null result is ignored
                    // either way.
                    if (spent < CHECK_BEAT_MS) delay(CHECK_BEAT_MS - spent)
                    checking = false
                    // Setting the timestamp right after clearing checking switches the screen
                    // straight from the checking state to the timed caption.
                    checkedAt = System.currentTimeMillis()
                }
            }
            Unit
        }
    }
    val onPrivacyPolicy = remember(vm) { { vm.openLink(privacyPolicyUri()); Unit } }
    val onTerms = remember(vm) { { vm.openLink(termsOfServiceUri()); Unit } }
    val onManageAccountData = remember(vm) { { vm.openLink(accountDataManagementUri()); Unit } }
    val onShowLicences = remember(showLicences) { { showLicences = true; Unit } }
    val onHideLicences = remember(showLicences) { { showLicences = false; Unit } }
    // Opens the brand's home page when one is configured.
    val onWebsite = remember(vm) { { WEBSITE_URI?.let(vm::openLink); Unit } }
    val onBugReport = remember(vm, nav) {
        {
            vm.openBugReport(nav)
            Unit
        }
    }

    AboutScreen(
        state = uiState,
        actions = AboutActions(
            onBack = onBack,
            onUpdate = onUpdate,
            onCheckForUpdate = onCheckForUpdates,
            onPrivacy = onPrivacyPolicy,
            onTerms = onTerms,
            onManageData = onManageAccountData,
            onLicences = onShowLicences,
            onDismissLicences = onHideLicences,
            onWebsite = onWebsite,
            onReportProblem = onBugReport,
        ),
    )
}

/**
 * Assemble [AboutUiState] from the VM. Pure read — hoisted to file scope.
 *
 * Version name and code are pinned literals; update them on a version bump.
 */
internal fun VeldarioAppViewModel.aboutUiState(
    checking: Boolean,
    checkedJustNow: Boolean,
    showLicences: Boolean,
): AboutUiState =
    AboutUiState(
        versionName = "3.0.2",
        versionCode = 690,
        update = updateUi(),
        checking = checking,
        checkedJustNow = checkedJustNow,
        showLicences = showLicences,
    )

/**
 * Null when the brand has no home URL, in which case onWebsite does nothing.
 */
private val WEBSITE_URI: String? = AppBrand.current.homeUrl
private const val CHECK_BEAT_MS = 600L
private const val CHECK_TIMEOUT_MS = 15_000L
private const val CHECKED_HOLD_MS = 4_000L
