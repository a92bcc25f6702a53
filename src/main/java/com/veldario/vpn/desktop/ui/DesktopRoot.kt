/*
 * Builds the desktop app's Compose tree. DesktopRoot forwards window focus and connectivity to the
 * view model, then installs the language and motion policies. Inside them it derives one AppGate
 * from view-model state and cross-fades between the matching gate screens. The sheets and sign-in
 * dialogs are stacked above that content only on the gates that allow them. GateFrame lays an
 * onboarding gate either beside the decorative GateStage or centered, depending on the available
 * width.
 */
package com.veldario.vpn.desktop.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.animation.scaleIn
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.veldario.vpn.brand.brandEn
import com.veldario.vpn.brand.brandFa
import com.veldario.vpn.core.vpn.DeviceTier
import com.veldario.vpn.core.vpn.DeviceTierClassifier
import com.veldario.vpn.platform.LocalContext
import com.veldario.vpn.ui.account.RenewHandoffSheetSlot
import com.veldario.vpn.ui.connection.ConnectTapAction
import com.veldario.vpn.ui.connection.ConnectionState
import com.veldario.vpn.ui.connection.ConnectionStatus
import com.veldario.vpn.ui.copy.AppLanguage
import com.veldario.vpn.ui.copy.ProvideAppLanguage
import com.veldario.vpn.ui.copy.currentLanguage
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxSpace
import com.veldario.vpn.ui.design.HxTone
import com.veldario.vpn.ui.design.VeldarioMotion
import com.veldario.vpn.ui.design.ProvideMotionPolicy
import com.veldario.vpn.ui.design.hxPageBackground
import com.veldario.vpn.ui.design.LocalGateStageShown
import com.veldario.vpn.ui.design.LocalHxGateScope
import com.veldario.vpn.ui.locations.SpeedTestSheetSlot
import com.veldario.vpn.ui.onboarding.ImportSheetSlot
import com.veldario.vpn.ui.onboarding.LanguageGate
import com.veldario.vpn.ui.onboarding.SignInGate
import com.veldario.vpn.ui.onboarding.SplashGate
import com.veldario.vpn.ui.onboarding.TelegramPairNotMeDialog
import com.veldario.vpn.ui.onboarding.TutorialGate
import com.veldario.vpn.ui.onboarding.UpdateGate
import com.veldario.vpn.ui.onboarding.UpdateSheetSlot
import com.veldario.vpn.ui.onboarding.VpnPrimerSlot
import com.veldario.vpn.ui.onboarding.WelcomeGate
import com.veldario.vpn.ui.screens.MobileSessionSignInDialog
import com.veldario.vpn.ui.shell.AppGate
import com.veldario.vpn.ui.shell.GateInputs
import com.veldario.vpn.ui.shell.VeldarioAppViewModel
import com.veldario.vpn.ui.shell.ShellNavigator
import com.veldario.vpn.ui.shell.ShellOverlay
import com.veldario.vpn.ui.shell.UiPreferences
import com.veldario.vpn.ui.shell.asOverride
import com.veldario.vpn.ui.shell.confirmEmailToken
import com.veldario.vpn.ui.shell.confirmSessionToken
import com.veldario.vpn.ui.shell.dismissEmailToken
import com.veldario.vpn.ui.shell.dismissSessionToken
import com.veldario.vpn.ui.shell.rememberDeviceOnline
import com.veldario.vpn.ui.shell.resolveAppGate
import com.veldario.vpn.ui.store.GiftSheetSlot
import com.veldario.vpn.ui.wing.VeldarioWing
import com.veldario.vpn.ui.wing.guest.rememberGateGuest

/**
 * The Compose root of the desktop app.
 *
 * Resolves the current [AppGate] and animates between the gates: splash while loading or
 * blocked, the onboarding screens inside a [GateFrame], and [DesktopShell] once Ready.
 */
@Composable
fun DesktopRoot(vm: VeldarioAppViewModel, nav: ShellNavigator, windowFocused: Boolean) {
    // Both the preferences handle and the device-tier check are remembered per context, so the
    // tier is classified once rather than on every recomposition; only the LOW tier counts as
    // low-power.
    val context = LocalContext.current
    val prefs = remember(context) { UiPreferences.get(context) }
    // Collected as state so that changing the reduce-motion preference recomposes the motion
    // policy below.
    val osReduceMotion by prefs.reduceMotion.collectAsState()
    val isLowPowerDevice = remember(context) {
        DeviceTierClassifier.fromContext(context) == DeviceTier.LOW
    }

    // Forward window focus to the view model as its resume state.
    LaunchedEffect(windowFocused) { vm.onResumeChanged(windowFocused) }

    // Forward device connectivity changes to the view model.
    val online = rememberDeviceOnline()
    // Keyed on the value, so the effect sends the initial state once and then runs again only when
    // connectivity actually flips.
    LaunchedEffect(online) { vm.onDeviceOnlineChanged(online) }

    // Everything below reads this language, including the gate stage's wordmark and tagline.
    ProvideAppLanguage(vm.language) {
        ProvideMotionPolicy(
            userReduceMotion = osReduceMotion.asOverride(),
            lowPowerDevice = isLowPowerDevice,
        ) {
        // Read inside ProvideMotionPolicy; the transition spec below captures this value when it
        // builds each animation.
        val motion = Hx.motion
        // The gate is recomputed from view-model fields on every recomposition. welcomePending
        // needs a loaded dashboard with an empty subscription list: with no dashboard the safe
        // call yields null, and null == true is false, so Welcome cannot appear before the
        // dashboard arrives.
        val gate = resolveAppGate(
            GateInputs(
                rooted = false, // The desktop has no root-check gate.
                preferencesLoaded = vm.preferencesLoaded,
                languageChosen = vm.appLanguageTag != null,
                dashboardLoaded = vm.dashboard != null,
                dashboardFailed = vm.dashboardError != null,
                mandatoryUpdate = vm.update.installableMandatory != null,
                tutorialPending = !vm.onboardingTutorialSeen || vm.showTutorialManually,
                signInRequested = vm.signInRequested,
                welcomePending = !vm.welcomeDismissed && vm.dashboard?.subscriptions?.isEmpty() == true,
                pairPending = vm.telegramPair.pending,
            ),
        )
        // Box children stack in declaration order, so the snackbar host, overlays and dialogs
        // declared after AnimatedContent draw above the gate screens.
        Box(modifier = Modifier.fillMaxSize().background(Hx.colors.bg).testTag("app_root")) {
            // Animates only when the gate value changes. With reduce motion on, enter and exit
            // both last 150 ms and the scale starts at 1f, so there is no visible zoom. Otherwise
            // the entering screen fades and scales up from 0.985 over 450 ms while the old one
            // fades out over 250 ms.
            AnimatedContent(
                targetState = gate,
                transitionSpec = {
                    val duration = if (motion.reduceMotion) 150 else 450
                    val exit = if (motion.reduceMotion) 150 else 250
                    ((fadeIn(
                        tween(duration, easing = VeldarioMotion.emphasizedDecelerate),
                    ) + scaleIn(
                        tween(duration),
                        initialScale = if (motion.reduceMotion) 1f else 0.985f,
                    )) togetherWith fadeOut(tween(exit)))
                },
                label = "desktopGate",
            ) { target ->
                // Expose the animated-content scope to the hosted gate screens.
                CompositionLocalProvider(LocalHxGateScope provides this@AnimatedContent) {
                    // RootBlocked and Loading both show the splash. Tutorial passes stage = false,
                    // so it is always laid out centered, even on wide windows.
                    when (target) {
                        AppGate.RootBlocked -> SplashGate(vm)
                        AppGate.Language -> GateFrame { LanguageGate(vm) }
                        AppGate.UpdateRequired -> GateFrame { UpdateGate(vm) }
                        AppGate.Tutorial -> GateFrame(stage = false) { TutorialGate(vm) }
                        AppGate.Loading -> SplashGate(vm)
                        AppGate.SignIn -> GateFrame { SignInGate(vm) }
                        AppGate.Welcome -> GateFrame { WelcomeGate(vm, nav) }
                        AppGate.Ready -> DesktopShell(vm, nav)
                    }
                }
            }
            // Before Ready the root hosts the snackbars.
            if (gate != AppGate.Ready) {
                // Composed only while the gate is not Ready, pinned to the bottom center with
                // extra-large bottom padding.
                SnackbarHost(
                    hostState = vm.snackbarHostState,
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(bottom = HxSpace.xl)
                        .testTag("app_snackbar"),
                )
            }
            // Modal sheets and the VPN primer only on the Ready, Welcome and SignIn gates.
            if (gate == AppGate.Ready || gate == AppGate.Welcome || gate == AppGate.SignIn) {
                // On the other gates a pending vm.overlay is not composed; it stays in the view
                // model and shows once one of these three gates is reached.
                Overlays(vm, nav)
            }
            // Pending session and email-verification sign-ins, except on the update wall.
            if (gate != AppGate.UpdateRequired) {
                // The first matching branch wins. A pending session token takes precedence, and an
                // email-verification token waiting at the same time gets its dialog only after the
                // session token is cleared. Both branches reuse the same dialog and differ only in
                // their confirm and dismiss actions.
                when {
                    vm.pendingSessionToken != null ->
                        MobileSessionSignInDialog(
                            languageTag = vm.languageTag,
                            onConfirm = { vm.confirmSessionToken() },
                            onDismiss = { vm.dismissSessionToken() },
                        )
                    vm.pendingEmailVerificationToken != null ->
                        MobileSessionSignInDialog(
                            languageTag = vm.languageTag,
                            onConfirm = { vm.confirmEmailToken() },
                            onDismiss = { vm.dismissEmailToken() },
                        )
                }
            }
            // Also suppressed on the update wall, and declared last so it draws above the sign-in
            // dialogs.
            if (gate != AppGate.UpdateRequired) {
                TelegramPairNotMeDialog(vm)
            }
        }
    }
    }
}

/** The current modal sheet, if any, followed by the VPN primer. */
@Composable
private fun Overlays(vm: VeldarioAppViewModel, nav: ShellNavigator) {
    // At most one sheet is shown at a time, chosen by the overlay's type; null shows no sheet.
    when (val current = vm.overlay) {
        is ShellOverlay.Import -> ImportSheetSlot(vm, nav, current.link)
        ShellOverlay.SpeedTest -> SpeedTestSheetSlot(vm, nav)
        is ShellOverlay.RenewHandoff -> RenewHandoffSheetSlot(vm, nav, current.subscriptionId)
        ShellOverlay.Update -> UpdateSheetSlot(vm, nav)
        ShellOverlay.Gift -> GiftSheetSlot(vm, nav)
        null -> Unit
    }
    // Composed whether or not a sheet is shown, and after it, so the primer slot is layered above
    // any sheet.
    VpnPrimerSlot(vm, nav)
}

/**
 * Frames a gate screen on the page background.
 *
 * With [stage] on and at least 960dp of width, the wing stage fills the left side and the
 * gate sits in a recessed 560dp column on the right. Otherwise the gate is centered at up
 * to 560dp wide.
 */
@Composable
fun GateFrame(
    stage: Boolean = true,
    content: @Composable () -> Unit,
) {
    // BoxWithConstraints exposes the incoming maxWidth, which picks the layout below.
    BoxWithConstraints(
        modifier = Modifier.fillMaxSize().hxPageBackground(glowTone = HxTone.Working),
    ) {
        // For example, a 1280dp window with the stage on gets the row layout, while a 900dp
        // window, or any width when stage is false, gets the centered layout.
        if (stage && maxWidth >= 960.dp) {
            Row(modifier = Modifier.fillMaxSize(), verticalAlignment = Alignment.Top) {
                // weight(1f) gives the stage whatever the fixed 560dp column leaves: 720dp in a
                // 1280dp window, and 400dp at the 960dp threshold.
                GateStage(Modifier.weight(1f).fillMaxHeight())
                // Recessed gate column beside the stage.
                Box(
                    modifier = Modifier
                        .width(560.dp)
                        .fillMaxHeight()
                        .background(Hx.colors.bgDeep.copy(alpha = 0.55f)),
                    contentAlignment = Alignment.TopCenter,
                ) {
                    // Gate content sees LocalGateStageShown as true only in this branch. The
                    // centered branch leaves it at its provided default.
                    CompositionLocalProvider(LocalGateStageShown provides true) { content() }
                }
            }
        } else {
            // Without the stage the gate is centered, at most 560dp wide.
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
                // fillMaxSize is capped by widthIn. In a 400dp window the column is 400dp wide,
                // while in a 900dp window it stops at 560dp and the outer TopCenter alignment
                // centers it. Content starts at the column's top-start corner.
                Box(
                    modifier = Modifier.widthIn(max = 560.dp).fillMaxSize(),
                    contentAlignment = Alignment.TopStart,
                ) { content() }
            }
        }
    }
}

/**
 * The left stage of the wide gate frame: the idle wing, the localized wordmark and the
 * tagline.
 */
@Composable
private fun GateStage(modifier: Modifier) {
    // Read once here, so the wordmark and the tagline resolve against the same language.
    val lang = currentLanguage
    Column(
        modifier = modifier.padding(HxSpace.huge),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A disconnected wing, up to 420dp wide; taps do nothing here.
        val stageStatus = remember { ConnectionStatus(ConnectionState.Disconnected) }
        // The status and the no-op action are remembered without keys, so the wing receives the
        // same instances on every recomposition. The guest is derived from that same disconnected
        // status.
        VeldarioWing(
            status = stageStatus,
            onAction = remember { { _: ConnectTapAction -> } },
            modifier = Modifier.widthIn(max = 420.dp).fillMaxWidth(),
            guest = rememberGateGuest(stageStatus),
        )
        Spacer(Modifier.height(HxSpace.xxl))
        // The wordmark follows the current app language.
        val wordmark = if (lang == AppLanguage.Fa) brandFa else brandEn
        Text(
            text = wordmark,
            style = Hx.type.display,
            color = Hx.colors.textStrong,
            textAlign = TextAlign.Center,
        )
        // fillMaxWidth lets the centered tagline wrap within the padded column instead of
        // shrinking to its text width.
        Text(
            text = DesktopCopy.gateTagline.resolve(lang),
            style = Hx.type.body,
            color = Hx.colors.textMuted,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth().padding(top = HxSpace.sm),
        )
    }
}
