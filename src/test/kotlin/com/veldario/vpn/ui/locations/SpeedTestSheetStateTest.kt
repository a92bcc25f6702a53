/*
 * Feeds speedTestSheetStateOf four subscriptions and a finished benchmark with one result for
 * each. Then it checks which subscription is offered as the fastest, the state and order of the
 * country rows, and the progress summary.
 */
package com.veldario.vpn.ui.locations

import com.veldario.vpn.core.config.ConfigBenchmark
import com.veldario.vpn.core.model.ServiceHealth
import com.veldario.vpn.core.model.Subscription
import com.veldario.vpn.core.model.SubscriptionStatus
import com.veldario.vpn.core.model.VpnProtocol
import com.veldario.vpn.ui.copy.AppLanguage
import com.veldario.vpn.ui.screens.BenchmarkUiState
import kotlin.test.Test
import kotlin.test.assertEquals

/** The speed-test sheet's report: per-country rows and the fastest route it offers to connect. */
class SpeedTestSheetStateTest {
    @Test
    fun speedTestOffersTheFastestAnsweringCountry() {
        // Only the id and name vary; every subscription is active, healthy and uses the same
        // protocol.
        fun sub(id: String, name: String) = Subscription(
            id, "u", "p", name, SubscriptionStatus.Active, "ok", true, "2099-01-01T00:00:00Z", 0, 0,
            region = "", protocol = VpnProtocol.VlessReality, health = ServiceHealth.Healthy,
        )
        val subs = listOf(sub("de1", "🇩🇪 one"), sub("de2", "🇩🇪 two"), sub("nl1", "🇳🇱 one"), sub("fi1", "🇫🇮 one"))
        val done = BenchmarkUiState.Done(
            tier1 = 3, tier2 = 0, skipped = false, timedOut = false,
            results = listOf(
                ConfigBenchmark("de1", "DE", 80, reachable = true, downloadKbps = 5_000),
                ConfigBenchmark("de2", "DE", 40, reachable = true, downloadKbps = 5_000),
                ConfigBenchmark("nl1", "NL", 20, reachable = true, downloadKbps = 3_000),
                ConfigBenchmark("fi1", "FI", null, reachable = false),
            ),
        )
        // Called with no route stats, time 0, an unmetered network and the test allowed.
        val state = speedTestSheetStateOf(subs, done, emptyMap(), 0L, metered = false, allowed = true, AppLanguage.En)
        // The highest download wins and equal downloads go to the lower latency.
        assertEquals("de2", state.fastest?.bestSubscriptionId)
        // FI's only result is unreachable with no latency, so its row is Unreachable, not a speed.
        assertEquals(SpeedRowState.Unreachable, state.countries.single { it.countryCode == "FI" }.state)
        // DE holds the 5,000 kbps routes, and de2's 40 ms beats de1's 80 ms at that equal speed.
        // NL follows with 3,000 kbps, and the unreachable FI comes last.
        assertEquals(listOf("DE", "NL", "FI"), state.countries.map { it.countryCode })
        // The Done progress counts all four results, the unreachable one included.
        assertEquals(SpeedTestUi.Done(4, timedOut = false, ping = false), state.progress)
    }
}
