/*
 * Builds the store controller for the app view model and derives the store-related banners and
 * flags the connect screen reads. storeController gives the controller its vault, a device-info
 * supplier and callbacks for importing links, opening bot URLs and order pages. It then resumes
 * the controller once the dashboard first appears. The other extensions combine the brand's store
 * flags, the controller's live state and the subscription group keys from uiState to decide
 * renewals, gift checks and promo banners.
 */
package com.veldario.vpn.ui.store

import androidx.compose.runtime.snapshotFlow
import androidx.lifecycle.viewModelScope
import com.veldario.vpn.brand.AppBrand
import com.veldario.vpn.core.bugreport.subscriptionRef
import com.veldario.vpn.core.store.AppStoreClient
import com.veldario.vpn.core.store.DeviceHash
import com.veldario.vpn.core.store.InMemoryStoreVault
import com.veldario.vpn.core.store.SecureStoreVault
import com.veldario.vpn.platform.Build
import com.veldario.vpn.platform.Context
import com.veldario.vpn.ui.connect.ConnectBanner
import com.veldario.vpn.ui.copy.Copy
import com.veldario.vpn.ui.model.ServiceSummary
import com.veldario.vpn.ui.shell.AppDestination
import com.veldario.vpn.ui.shell.AppEvent
import com.veldario.vpn.ui.shell.VeldarioAppViewModel
import com.veldario.vpn.ui.shell.importSubscription
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

@Volatile private var cachedDeviceHash: Pair<String, String>? = null

/**
 * autoChecks picks a persistent vault over an in-memory one and also gates the catalog load below.
 */
fun VeldarioAppViewModel.storeController(appContext: Context, autoChecks: Boolean): StoreController {
    val brand = AppBrand.current
    val controller = StoreController(
        scope = viewModelScope,
        client = AppStoreClient(),
        vault = if (autoChecks) SecureStoreVault(appContext) else InMemoryStoreVault(),
        device = {
            StoreDevice(
                installId = runCatching { preferences.ensureInstallId() }.getOrDefault(""),
                deviceHash = deviceHashOnce(brand),
                model = Build.MODEL.trim().take(64),
                versionCode = 690,
            )
        },
        importLink = { raw, nickname -> importSubscription(raw, nickname, transferConsent = false) },
        openBot = { url, web -> emit(AppEvent.OpenUri(url, web)) },
        brand = brand,
        autoChecks = autoChecks,
    )
    // Assigned after construction because it is a property rather than a constructor argument.
    controller.openOrderPage = { orderId -> navigate(AppDestination.StoreOrder(orderId)) }
    if (brand.inAppStore || brand.installGift) {
        viewModelScope.launch {
            // Suspends until dashboard is first non-null, so resume and the catalog load never run
            // before the dashboard exists.
            snapshotFlow { dashboard != null }.first { it }
            controller.resume()
            // Brands with only installGift just resume; the catalog loads only with autoChecks on
            // an in-app-store brand.
            if (autoChecks && brand.inAppStore) controller.loadCatalog()
        }
    }
    return controller
}

// The hash is computed once per brand key and reused afterwards.
private fun deviceHashOnce(brand: AppBrand): String? {
    // A hit needs a matching brand key; a different brand recomputes and overwrites the single
    // cached pair.
    cachedDeviceHash?.let { if (it.first == brand.key) return it.second }
    // A null hash is returned without caching, so the next call tries again.
    val hash = DeviceHash.windows(brand) ?: return null
    cachedDeviceHash = brand.key to hash
    return hash
}

fun VeldarioAppViewModel.openStore(renewSubscriptionId: String? = null, renewName: Copy? = null) {
    // The id is turned into a group key through uiState; a missing uiState or an unknown id passes
    // null on.
    val renewRef = renewSubscriptionId?.let {
        subscriptionRef(uiState?.subscriptionGroupKeys?.get(it))
    }
    store.openStore(renewSubscriptionRef = renewRef, name = renewName)
    navigate(AppDestination.Store)
}

val VeldarioAppViewModel.renewInStore: Boolean
    get() = AppBrand.current.inAppStore && store.storeLive

fun VeldarioAppViewModel.isGiftSubscription(id: String?): Boolean =
    id != null && store.isGift(uiState?.subscriptionGroupKeys?.get(id))

fun VeldarioAppViewModel.buyPromo(service: ServiceSummary?): ConnectBanner.BuyPromo? {
    if (service == null || !AppBrand.current.inAppStore || !store.storeLive) return null
    // Promos are shown only for gift subscriptions.
    if (!isGiftSubscription(service.subscriptionId)) return null
    return promoFor(service, store.cheapestPrice)
}

fun promoFor(service: ServiceSummary, cheapestPrice: Long?): ConnectBanner.BuyPromo {
    val exhausted = service.expired || service.outOfData
    // Example: dataFraction 0.25 is at most 0.30, so strong is true while ended stays false unless
    // the service is expired or out of data.
    val urgent = exhausted ||
        (service.dataFraction != null && service.dataFraction <= PROMO_DATA_LEFT) ||
        (service.daysLeft != null && service.daysLeft <= PROMO_DAYS_LEFT)
    return ConnectBanner.BuyPromo(
        subscriptionId = service.subscriptionId,
        strong = urgent,
        ended = exhausted,
        cheapestPrice = cheapestPrice,
    )
}

fun VeldarioAppViewModel.giftOfferBanner(): ConnectBanner.GiftOffer? {
    val offer = store.gift as? GiftUi.Offer ?: return null
    // A null uiState counts as having no subscriptions, so the banner is hidden.
    if (store.giftCardClosed || uiState?.subscriptions.isNullOrEmpty()) return null
    return ConnectBanner.GiftOffer(offer.dataGb, offer.days)
}

/**
 * The fraction is compared inclusively, so exactly 0.30 of data left already counts as urgent.
 */
const val PROMO_DATA_LEFT = 0.30f

const val PROMO_DAYS_LEFT = 5L
