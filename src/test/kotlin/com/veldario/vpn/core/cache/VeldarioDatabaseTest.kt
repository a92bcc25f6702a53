/*
 * Checks the Room-backed VeldarioDatabase opened in a temporary folder through Context. The tests
 * cover the dashboard cache surviving a close and reopen, crash-report queue order, trimming and
 * deletion, diagnostic coalescing with acknowledged counts, and round trips of broadcast
 * notifications and config health rows. The db field is opened when the test instance is built and
 * closed after each test.
 */
package com.veldario.vpn.core.cache

import com.veldario.vpn.core.model.DashboardState
import com.veldario.vpn.core.model.ReferralSummary
import com.veldario.vpn.core.model.ServiceHealth
import com.veldario.vpn.core.model.Subscription
import com.veldario.vpn.core.model.SubscriptionStatus
import com.veldario.vpn.core.model.VeldarioNotification
import com.veldario.vpn.core.model.VeldarioUser
import com.veldario.vpn.core.model.VpnProtocol
import com.veldario.vpn.platform.Context
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking

class VeldarioDatabaseTest {
    private val context = Context(Files.createTempDirectory("db").toFile())
    private val db = VeldarioDatabase.create(context)

    @AfterTest
    fun close() = db.close()

    @Test
    fun `the cached dashboard survives reopening the database`() = runBlocking {
        val subscription = Subscription(
            id = "sub-1", userId = "u1", planId = "p1", name = "Germany 1", status = SubscriptionStatus.Active,
            panelStatus = "active", subscriptionUrlPresent = true, expiresAt = "2030-01-01T00:00:00Z",
            trafficLimitBytes = 10, trafficUsedBytes = 1, region = "DE", protocol = VpnProtocol.VlessReality,
            health = ServiceHealth.Healthy,
        )
        val state = DashboardState(
            user = VeldarioUser(id = "u1", displayName = "Sara"),
            subscriptions = listOf(subscription),
            invoices = emptyList(), payments = emptyList(), wallet = emptyList(), tickets = emptyList(),
            referral = ReferralSummary("https://t.me/bot?start=1", 2, 0),
        )
        RoomDashboardCache(db.dashboardCacheDao()).write(state)
        // Closing before reopening means the read below can only see what reached the database
        // file.
        db.close()

        // A new database opened on the same Context folder.
        val reopened = VeldarioDatabase.create(context)
        val read = RoomDashboardCache(reopened.dashboardCacheDao()).read()
        reopened.close()
        assertEquals("Sara", read?.user?.displayName)
        assertEquals(listOf("sub-1"), read?.subscriptions?.map { it.id })
        assertEquals(2, read?.referral?.successfulReferrals)
    }

    @Test
    fun `crash reports queue oldest first, trim to the newest and delete by id`() = runBlocking {
        val dao = db.appCrashReportDao()
        // Rows are inserted out of time order (30, 10, 20), so any ordering seen later must come
        // from occurredAtMillis and not from insertion order.
        for (at in listOf(30L, 10L, 20L)) {
            dao.insert(AppCrashReportEntity(eventType = "crash", throwableClass = "E", message = null, stacktrace = "at x",
                threadName = "main", connectionPhase = "Idle", appVersion = "1", appEnvironment = "prod",
                androidSdk = 0, deviceModel = "pc", occurredAtMillis = at))
        }
        // Keeps the two newest rows, 20 and 30, and drops 10.
        dao.trimToNewest(2)
        // pending returns the oldest row first: 20, then 30. A null message is stored and read
        // back as null.
        val pending = dao.pending(10)
        assertEquals(listOf(20L, 30L), pending.map { it.occurredAtMillis })
        assertNull(pending.first().message)
        // Deleting the first pending id, the row at 20, leaves only 30.
        dao.deleteByIds(listOf(pending.first().id))
        assertEquals(listOf(30L), dao.pending(10).map { it.occurredAtMillis })
    }

    @Test
    fun `a repeated diagnostic coalesces and an acked batch keeps later repeats`() = runBlocking {
        val dao = db.appDiagnosticDao()
        dao.insert(AppDiagnosticEntity(schema = 1, installId = "i", eventType = "vpn", severity = "error", message = null,
            detail = "d", connectionPhase = null, appVersion = "1", appEnvironment = "prod", androidSdk = 0,
            deviceModel = "pc", networkType = null, count = 1, occurredAtMillis = 100, lastOccurredAtMillis = null))
        // The row stamped 100 is found with sinceMillis 50 but not with 150, so a row older than
        // the cut-off is not matched for coalescing.
        val row = dao.findCoalescible("vpn", null, "d", sinceMillis = 50)!!
        assertNull(dao.findCoalescible("vpn", null, "d", sinceMillis = 150))
        // The assertions fit each bump adding one, so 1 + 2 = 3. Acking a delivered count of 1
        // leaves 2 for the later repeats, and acking those 2 removes the row, so count() is 0.
        dao.bumpCount(row.id, lastOccurredAtMillis = 120)
        dao.bumpCount(row.id, lastOccurredAtMillis = 130)
        dao.ackDelivered(listOf(DeliveredCount(row.id, 1)))
        assertEquals(listOf(2), dao.pending(10).map { it.count })
        dao.ackDelivered(listOf(DeliveredCount(row.id, 2)))
        assertEquals(0, dao.count())
    }

    @Test
    fun `broadcast notifications and config health rows round-trip`() = runBlocking {
        val cache = RoomBroadcastNotificationCache(db.broadcastNotificationDao())
        cache.upsert(listOf(VeldarioNotification(id = "n1", scope = "app", audience = "user", kind = "update",
            title = "T", detail = "D", status = "info", statusLabel = "Info", severity = "info", createdAt = "2030-01-01")))
        // upsert followed by read must return the notification with id n1.
        assertEquals(listOf("n1"), cache.read().map { it.id })

        val health = db.configHealthDao()
        health.insert(ConfigHealthEntity(configKey = "k", host = "h.example", port = 443, protocol = "vless",
            transport = "ws", remark = "r", event = "connect_success", reason = null, latencyMs = 80,
            networkType = "wifi", appVersion = "1", occurredAtMillis = 5))
        // latencyMs is compared against 80L, so it reads back as a Long.
        assertEquals(listOf(80L), health.pending(10).map { it.latencyMs })
    }
}
