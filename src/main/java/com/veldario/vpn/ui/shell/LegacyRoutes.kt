package com.veldario.vpn.ui.shell

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.veldario.vpn.ui.copy.AppCopy
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxTopBar
import com.veldario.vpn.ui.design.hxPageBackground
import com.veldario.vpn.ui.screens.PaymentUnavailableScreen
import com.veldario.vpn.ui.screens.VpnUiState
import com.veldario.vpn.ui.screens.WalletScreen

/**
 * The same duration applies to both fading in and fading out.
 */
private const val CONNECTED_WASH_MS = 1200

/** Wallet route: shows the payment-unavailable screen when receipts are disabled,
 *  otherwise the wallet wired to the billing actions. */
@Composable
internal fun LegacyWallet(vm: VeldarioAppViewModel) {
  // With no UI state yet, the route renders nothing rather than a partial wallet.
  val state = vm.uiState ?: return
  if (!vm.walletReceiptEnabled) {
    PaymentUnavailableScreen(
      languageTag = vm.languageTag,
      modifier = Modifier.fillMaxSize(),
      onBack = { vm.renew() },
    )
    return
  }
  WalletScreen(
    state = state,
    instructionsById = vm.billing.paymentInstructionsById,
    accountBlocked = vm.accountBlockReason,
    languageTag = vm.languageTag,
    modifier = Modifier.fillMaxSize(),
    renewSubscriptionId = vm.billing.walletRenewSubscriptionId,
    onCreateInvoice = { target -> vm.billing.createRenewalInvoice(target, false) },
    onRequestReceipt = { target -> vm.billing.requestReceiptUpload(target) },
    onFetchInstructions = { command -> vm.billing.loadPaymentInstructions(command) },
  )
}

/** Full-screen pushed page: top bar with a back action above the content. */
@Composable
internal fun PushedLegacy(
  title: String,
  onBack: () -> Unit,
  testTag: String? = null,
  content: @Composable () -> Unit,
) {
  // The tag goes on the outer container so tests find the whole page. Without a tag, a plain
  // Modifier is used.
  val containerModifier = (if (testTag != null) Modifier.testTag(testTag) else Modifier)
    .fillMaxSize()
  Column(
    modifier = containerModifier
      .hxPageBackground()
      .navigationBarsPadding(),
  ) {
    HxTopBar(
      title = title,
      onBack = onBack,
      backLabel = text(AppCopy.back),
    )
    // The weight gives the content exactly the height left below the top bar, so tall content
    // cannot push the bar off screen.
    Box(modifier = Modifier.weight(1f)) { content() }
  }
}

/**
 * Connected wash scalar: animates to 1 while the VPN is connected and to 0
 * otherwise, using a FastOutSlowInEasing tween shaped by the motion policy.
 *
 * Returns the animation `State`'s `Float` accessor (`{ wash.value }`) without
 * reading it, so consumers read the value in their own lambdas and the caller
 * is not invalidated on every animation frame.
 */
@Composable
internal fun rememberConnectedWash(vm: VeldarioAppViewModel): () -> Float {
  // Every state except Connected, including transitional ones, fades the wash out.
  val targetOpacity = if (vm.vpnState == VpnUiState.Connected) 1f else 0f
  val policy = Hx.motion
  val wash = animateFloatAsState(
    targetValue = targetOpacity,
    animationSpec = policy.spec(tween(CONNECTED_WASH_MS, easing = FastOutSlowInEasing)),
    label = "beyondLeak",
  )
  // Keyed on the State object, so the same lambda instance survives recompositions and callers
  // that receive it as a parameter can skip recomposing.
  return remember(wash) { { wash.value } }
}
