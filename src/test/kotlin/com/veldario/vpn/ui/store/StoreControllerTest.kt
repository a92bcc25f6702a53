/*
 * Runs StoreController against a local backend server over the real HTTP transport, with
 * coroutines on a test scheduler, so advanceUntilIdle and advanceTimeBy drive every request and
 * poll. The wire transport sits between client and server. It can answer a request from a test's
 * answer hook, it records each client_order_key sent to the orders endpoint, and it can drop the
 * orders answers after the server has acted. newStore builds a controller with a given vault and
 * install id and records imported links. linkedStore and placeCardOrder bring it to a linked state
 * and then to a placed card order.
 */
package com.veldario.vpn.ui.store

import com.veldario.vpn.brand.AppBrand
import com.veldario.vpn.core.store.AppStoreClient
import com.veldario.vpn.core.store.InMemoryStoreVault
import com.veldario.vpn.core.store.StoreVault
import com.veldario.vpn.core.store.StoreVaultState
import com.veldario.vpn.core.store.StoredOrder
import java.awt.image.BufferedImage
import java.io.File
import java.io.IOException
import javax.imageio.ImageIO
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.advanceUntilIdle
import kotlinx.coroutines.test.runTest
import stubs.backend.BackendStandIn
import kotlin.io.path.createTempDirectory
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

@OptIn(ExperimentalCoroutinesApi::class)
class StoreControllerTest {
    /**
     * The client URL is built from server.port, so no fixed port is assumed.
     */
    private val server = BackendStandIn.Server(0, false)
    /**
     * The transport in place before the test, which wire uses to reach the server.
     */
    private val live = AppStoreClient.transport
    /**
     * Every (url, name) pair the controller asks to import, in order.
     */
    private val imported = mutableListOf<Pair<String, String>>()
    private val orderKeys = mutableListOf<String>()
    /**
     * When true, orders requests lose their answer: a POST still reaches the server, then both
     * POSTs and list calls throw IOException.
     */
    private var loseOrderAnswers = false
    /**
     * A test may set this to answer requests itself; a non-null reply is returned without
     * contacting the server.
     */
    private var answer: ((AppStoreClient.HttpRequest) -> AppStoreClient.HttpReply?)? = null

    // The real wire to the stand-in; a test may lose the create/list answers after the server acted.
    private val wire = AppStoreClient.Transport { req ->
        answer?.invoke(req)?.let { return@Transport it }
        // The query string is cut off, so list calls with parameters still match the orders path.
        if (req.url.substringBefore('?').endsWith("/store/orders")) {
            // Records the key from the JSON body of any orders request, so the test can check that
            // a retry reuses it.
            Regex("\"client_order_key\":\"([^\"]+)\"").find(req.bodyText)?.let { orderKeys += it.groupValues[1] }
            if (loseOrderAnswers) {
                // The POST is sent first, so the server really creates the order before its answer
                // is thrown away.
                if (req.method == "POST") live.exchange(req)
                throw IOException("answer lost")
            }
        }
        live.exchange(req)
    }

    @AfterTest
    fun stop() = server.close()

    /**
     * The client runs on a StandardTestDispatcher sharing the test's scheduler, so its requests
     * only progress when the test advances time.
     */
    private fun TestScope.newStore(vault: StoreVault = InMemoryStoreVault(), install: String = "install-1") =
        StoreController(
            scope = this,
            client = AppStoreClient("http://127.0.0.1:${server.port}", "wedbaz", { wire }, StandardTestDispatcher(testScheduler)),
            vault = vault,
            device = { StoreDevice(install, "hash-$install", "pc", 690) },
            importLink = { url, name -> imported += url to name; true },
            openBot = { _, _ -> },
            brand = AppBrand.wedBaZ,
        )

    /**
     * Starts linking, runs it to completion, and requires the store to report linked.
     */
    private fun TestScope.linkedStore(): StoreController = newStore().also {
        it.startLink()
        advanceUntilIdle()
        assertTrue(it.linked)
    }

    /**
     * Loads the catalog, picks plan 11 and places the order, returning the order shown. It expects
     * a linked store.
     */
    private fun TestScope.placeCardOrder(store: StoreController): OrderUi {
        store.loadCatalog()
        advanceUntilIdle()
        store.choosePlan("11")
        store.placeOrder()
        advanceUntilIdle()
        return assertNotNull(store.order)
    }

    @Test
    fun placedOrderShowsTheCardAndARetryKeepsItsKey() = runTest {
        val store = linkedStore()
        store.loadCatalog()
        advanceUntilIdle()
        val catalog = assertIs<CatalogUi.Ready>(store.catalog).catalog
        // Plan ids across all categories, in catalog order.
        assertEquals(listOf("11", "12", "21"), catalog.categories.flatMap { c -> c.plans.map { it.id } })
        store.choosePlan("11")
        // The server creates the order but its answer, and the order list, are lost.
        loseOrderAnswers = true
        store.placeOrder()
        advanceUntilIdle()
        // A lost answer is reported as Offline and no order is shown, although the server already
        // holds one.
        assertEquals(StoreProblem.Offline, store.placeIssue?.problem)
        assertNull(store.order)
        loseOrderAnswers = false
        store.placeOrder()
        advanceUntilIdle()
        val order = assertNotNull(store.order).order
        assertEquals("awaiting_payment", order.status)
        assertNotNull(order.pay?.cardNumber)
        // Both attempts sent the same key, and the server holds a single order, so the retry did
        // not create a second.
        assertEquals(2, orderKeys.size)
        assertEquals(orderKeys[0], orderKeys[1])
        assertEquals(listOf(order.orderId), server.state.orders.keys.toList())
    }

    @Test
    fun receiptMovesTheOrderToReviewAndANonImageIsRefused() = runTest {
        val store = linkedStore()
        val id = placeCardOrder(store).order.orderId
        val dir = createTempDirectory("receipt").toFile()
        // A file with a .png name but text content.
        val fake = File(dir, "receipt.png").apply { writeText("not an image") }
        attachPickedReceipt(fake, store)
        advanceUntilIdle()
        // The unreadable receipt is rejected, and the server's order is still awaiting payment.
        assertEquals(StoreProblem.ReceiptUnreadable, store.order?.issue?.problem)
        assertEquals("awaiting_payment", server.state.orders.getValue(id).status)
        // A real 40×30 PNG image written to disk.
        val png = File(dir, "shot.png").also { ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", it) }
        attachPickedReceipt(png, store)
        // Only one second of virtual time passes, and the order must already show review with no
        // issue.
        advanceTimeBy(1_000)
        assertEquals("review", store.order?.order?.status)
        assertNull(store.order?.issue)
        // Billing answers unpaid: the order waits in review.
        assertEquals("review", server.state.orders.getValue(id).status)
        // The order in review is polled until it is delivered.
        server.settleOrder(id)
        // Running until idle lets the poll see the delivered order and import its subscription
        // URL.
        advanceUntilIdle()
        assertEquals(listOf(server.state.orders.getValue(id).subscriptionUrl!!), imported.map { it.first })
        dir.deleteRecursively()
    }

    @Test
    fun cancelledOrderIsShownCancelled() = runTest {
        val store = linkedStore()
        val id = placeCardOrder(store).order.orderId
        store.cancelOrder()
        // The cancellation must show both in the controller's order and on the server.
        advanceUntilIdle()
        assertEquals("cancelled", store.order?.order?.status)
        assertEquals("cancelled", server.state.orders.getValue(id).status)
    }

    @Test
    fun deliveredOrderImportsItsSubscription() = runTest {
        val vault = InMemoryStoreVault()
        val store = newStore(vault).also { it.startLink(); advanceUntilIdle() }
        val id = placeCardOrder(store).order.orderId
        server.settleOrder(id)
        // The order is settled before it is opened, so opening it imports the subscription under
        // the plan's name.
        store.openOrder(id)
        advanceUntilIdle()
        val url = server.state.orders.getValue(id).subscriptionUrl!!
        assertEquals(listOf(url to "یک ماهه ۵۰ گیگ"), imported)
        assertTrue(store.order!!.imported)
        // The imported flag is also stored in the vault, not only shown.
        assertTrue(vault.load().storedOf(id)!!.imported)
    }

    @Test
    fun renamedOrderIsReKeyedAndKeepsItsOldId() = runTest {
        // The vault starts with a token and an order A that is awaiting payment.
        val vault = InMemoryStoreVault(StoreVaultState(token = "t", orders = listOf(StoredOrder("A", "awaiting_payment"))))
        val store = newStore(vault)
        // Every request gets this reply, which names the order B and puts it in review.
        answer = { AppStoreClient.HttpReply(200, """{"order_id":"B","status":"review"}""") }
        store.openOrder("A")
        advanceUntilIdle()
        assertEquals("B", store.order?.order?.orderId)
        assertTrue(store.order!!.matches("A"))
        // The stored order takes the new id and status and keeps A in aka, so a lookup by A still
        // finds it.
        assertEquals(StoredOrder("B", "review", aka = listOf("A")), vault.load().storedOf("A"))
    }

    @Test
    fun eligibleGiftIsClaimedAfterLinkingAndImported() = runTest {
        val store = newStore()
        store.checkGift()
        advanceUntilIdle()
        assertEquals(GiftUi.Offer(10, 10), store.gift)
        // Not linked yet: the claim links first, then claims.
        store.claimGift()
        advanceUntilIdle()
        assertTrue(store.linked)
        assertIs<GiftUi.Done>(store.gift)
        assertEquals(listOf("هدیه"), imported.map { it.second })
        // isGift recognises the imported link as the gift's subscription.
        assertTrue(store.isGift(imported.single().first))
    }

    @Test
    fun usedGiftIsNotOfferedAgain() = runTest {
        // A first store claims the gift. A second store with the same default install id then gets
        // no offer from the same server.
        newStore().also { it.checkGift(); advanceUntilIdle(); it.claimGift(); advanceUntilIdle() }
        val again = newStore()
        again.checkGift()
        advanceUntilIdle()
        assertTrue(again.gift !is GiftUi.Offer)
    }
}
