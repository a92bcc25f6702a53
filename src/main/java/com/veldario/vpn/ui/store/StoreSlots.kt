/*
 * Connects the store's catalog, order-tracking and gift screens to the shared store controller on
 * the view model and to the shell navigator. Each slot rebuilds its screen state from controller
 * fields on every recomposition and sends user actions back as controller calls or navigation.
 * Only the catalog step and category are held locally, with rememberSaveable. The order slot opens
 * its order on entry, releases it on disposal and counts down the payment deadline. Picked receipt
 * images keep their bytes when small enough and are otherwise re-encoded to JPEG off the UI
 * thread.
 */
package com.veldario.vpn.ui.store

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue

import com.veldario.vpn.brand.AppBrand
import com.veldario.vpn.core.data.readReceiptAttachment
import com.veldario.vpn.core.store.ReceiptFile
import com.veldario.vpn.platform.BackHandler
import com.veldario.vpn.platform.FilePicker
import com.veldario.vpn.platform.WindowCapture
import com.veldario.vpn.ui.shell.AppDestination
import com.veldario.vpn.ui.shell.AppEvent
import com.veldario.vpn.ui.shell.VeldarioAppViewModel
import com.veldario.vpn.ui.shell.ShellNavigator

import java.io.File

import javax.imageio.ImageIO

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Côté maximal (px) d'une capture réencodée en JPEG. */
private const val RECEIPT_EDGE_PX = 2000

/** Catalogue du magasin : choix du plan puis paiement. */
@Composable
fun StoreSlot(vm: VeldarioAppViewModel, nav: ShellNavigator) {
    val store = vm.store
    // Runs once per entry into composition and skips the fetch when the catalog is already Ready,
    // so coming back to the store does not reload it.
    LaunchedEffect(Unit) { if (store.catalog !is CatalogUi.Ready) store.loadCatalog() }
    // État local du flux (saisie de l'écran — pas servis par le magasin).
    var step by rememberSaveable { mutableStateOf(StoreStep.Plans) }
    var category by rememberSaveable { mutableStateOf<String?>(null) }
    // Sans plan choisi, on revient à l'étape des plans.
    if (store.selectedPlanId == null) step = StoreStep.Plans
    val onCheckout = step == StoreStep.Checkout
    // Back is intercepted only during checkout, where it returns to the plan step; on the plan
    // step the system back passes through.
    BackHandler(onCheckout) { step = StoreStep.Plans }
    // onContinue moves to checkout only when a plan is selected; without one, the reset above
    // sends the next recomposition back to Plans.
    StoreScreen(
        state = StoreUiState(
            catalog = store.catalog, link = store.link, linked = store.linked,
            selectedPlanId = store.selectedPlanId, method = store.method,
            placing = store.placing, issue = store.placeIssue,
            renewing = store.renewRef != null, renewName = store.renewName,
            botHandle = AppBrand.current.botHandle.orEmpty(),
            step = step, category = category,
        ),
        actions = StoreActions(
            onBack = { if (step == StoreStep.Checkout) step = StoreStep.Plans else nav.back() },
            onPlan = store::choosePlan,
            onCategory = { category = it },
            onContinue = { if (store.selectedPlanId != null) step = StoreStep.Checkout },
            onMethod = store::chooseMethod,
            onBuy = { store.placeOrder { id -> nav.go(AppDestination.StoreOrder(id)) } },
            onLink = { store.startLink(then = "store") },
            onReopenBot = { store.startLink() },
            onRetry = store::loadCatalog,
            onBuyInBot = vm::openBrandBot,
        ),
    )
}

/** Suivi de commande. */
@Composable
fun StoreOrderSlot(vm: VeldarioAppViewModel, nav: ShellNavigator, orderId: String) {
    val store = vm.store
    val scope = rememberCoroutineScope()
    // Both effects are keyed on orderId, so a new id opens the new order and leaveOrder runs for
    // the old one, as well as when the screen leaves.
    LaunchedEffect(orderId) { store.openOrder(orderId) }
    DisposableEffect(orderId) { onDispose { store.leaveOrder() } }

    val pickReceipt: () -> Unit = pick@{
        // A cancelled picker returns null and ends the lambda without starting a coroutine.
        val file = FilePicker.pickImage(StoreCopy.receiptPickTitle.resolve(vm.language)) ?: return@pick
        // The coroutine belongs to the composition scope and is cancelled if the screen leaves
        // while the receipt is being prepared.
        scope.launch { attachPickedReceipt(file, store) }
    }
    // An order held by the store for a different id is treated the same as no order.
    val order = store.order?.takeIf { it.matches(orderId) }
    // Compte à rebours de l'expiration — recalculé chaque seconde depuis expiresAt.
    val deadline = order?.order?.takeIf { it.status == "awaiting_payment" }?.expiresAt?.let { StoreController.parseInstant(it) }
    // The initial value is computed at once so the first frame already shows the time left. For a
    // deadline 90.4 s away, the countdown shows 90, then 89 and so on down to 0, where the loop
    // stops. With a null deadline the loop never runs and the value stays null.
    val secondsLeft by produceState(initialValue = deadline?.let(::secondsUntil), deadline) {
        while (deadline != null) {
            value = secondsUntil(deadline)
            if (value == 0L) break
            delay(1_000)
        }
    }
    // Card copy keeps digits only, so "4111 1111" becomes "41111111". Amount copy happens only for
    // a positive amount. Exceptions thrown by the picker are swallowed by runCatching.
    StoreOrderScreen(
        state = StoreOrderUiState(order = order, secondsLeft = secondsLeft, botHandle = AppBrand.current.botHandle.orEmpty()),
        actions = StoreOrderActions(
            onBack = nav::back,
            onCopyCard = { order?.order?.pay?.cardNumber?.let { SensitiveClipboard.copy("card", it.filter(Char::isDigit)) } },
            onCopyAmount = { order?.order?.amount?.takeIf { it > 0 }?.let { SensitiveClipboard.copy("amount", it.toString()) } },
            onSendReceipt = { runCatching { pickReceipt() } },
            onCancel = store::cancelOrder,
            onConnect = { nav.go(AppDestination.Connect); vm.connectSelected() },
            onAddAgain = store::retryImport,
            onNewOrder = { nav.back(); vm.openStore() },
            onOpenBot = vm::openBrandBot,
        ),
    )
}

/** Sheet cadeau. */
@Composable
fun GiftSheetSlot(vm: VeldarioAppViewModel, nav: ShellNavigator) {
    val store = vm.store
    // The gift check runs only while the gift is Hidden.
    LaunchedEffect(Unit) { if (store.gift == GiftUi.Hidden) store.checkGift() }
    GiftSheet(
        state = GiftSheetState(gift = store.gift, link = store.link, linked = store.linked, botHandle = AppBrand.current.botHandle.orEmpty()),
        actions = GiftSheetActions(
            onDismiss = {
                store.acknowledgeGift()
                if (!store.linked) store.cancelLink()
                nav.dismissOverlay()
            },
            onClaim = store::claimGift,
            onReopenBot = { store.startLink() },
            onConnect = { nav.go(AppDestination.Connect); vm.connectSelected() },
            onSeePlans = { vm.openStore() },
        ),
    )
}

/** Ouvre le bot de la marque (lien app, sinon lien web) ; rien sans lien web. */
fun VeldarioAppViewModel.openBrandBot() {
    val brand = AppBrand.current
    // Without a web URI nothing is emitted. The app URI is preferred, with the web URI passed
    // alongside as the fallback.
    val web = brand.botWebUri() ?: return
    emit(AppEvent.OpenUri(brand.botAppUri() ?: web, web))
}

/** Instant résolu en secondes restantes, vers le bas (jamais négatif). */
private fun secondsUntil(deadlineMillis: Long): Long =
    ((deadlineMillis - System.currentTimeMillis()) / 1000).coerceAtLeast(0)

/**
 * Lit la capture choisie comme reçu. Un JPEG/PNG d'au plus 1 500 000 octets garde ses octets exacts ;
 * sinon l'image est décodée (ImageIO) et réencodée en JPEG hors de la coroutine UI. Échec à toute
 * étape -> null.
 */
suspend fun readStoreReceipt(file: File): ReceiptFile? {
    // An exception or a null result while reading the attachment both end with null.
    val protected = runCatching { readReceiptAttachment(file, "app-store-receipt") }.getOrNull() ?: return null
    // Garder l'origine seulement sous le seuil de soumission, autrement la réencoder.
    if (protected.sizeBytes <= 1_500_000 && protected.mimeType in setOf("image/jpeg", "image/png")) {
        return ReceiptFile(
            fileName = protected.fileName,
            mimeType = protected.mimeType,
            bytes = protected.bytes,
        )
    }
    // ImageIO.read gives null for formats it cannot decode, and that null, like any exception,
    // makes the function return null.
    val prepared = withContext(Dispatchers.Default) {
        runCatching {
            val origin = ImageIO.read(protected.bytes.inputStream()) ?: return@runCatching null
            // Encoding targets the same 1,500,000-byte threshold, with edges capped at
            // RECEIPT_EDGE_PX.
            WindowCapture.toJpeg(origin, 1_500_000, RECEIPT_EDGE_PX)
        }.getOrNull()
    } ?: return null
    // The re-encoded result always gets a fixed name and MIME type, whatever the original file was
    // called.
    return ReceiptFile(fileName = "receipt.jpg", mimeType = "image/jpeg", bytes = prepared)
}
