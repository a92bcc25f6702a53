package com.veldario.vpn.core.telemetry

import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class ProblemSignalsTest {
    @AfterTest
    fun reset() {
        ProblemSignals.onHealthyConnection()
        ProblemSignals.onSubscriptionFetch(true)
    }

    @Test
    fun repeatedFailedRoundsRaiseConnectFailsUntilHealthy() {
        repeat(2) { ProblemSignals.onFailedRound("route=A") }
        assertNull(ProblemSignals.active.value)
        ProblemSignals.onFailedRound("route=B")
        assertEquals(ProblemSignals.Active(ProblemSignals.Kind.ConnectFails, "route=B"), ProblemSignals.active.value)
        ProblemSignals.onHealthyConnection()
        assertNull(ProblemSignals.active.value)
    }

    @Test
    fun dismissedKindStaysQuietAndNetworkChangeStartsOver() {
        repeat(3) { ProblemSignals.onFailedRound(null) }
        ProblemSignals.dismiss()
        repeat(3) { ProblemSignals.onFailedRound(null) }
        assertNull(ProblemSignals.active.value)
        ProblemSignals.onSubscriptionFetch(false)
        ProblemSignals.onSubscriptionFetch(false)
        ProblemSignals.onSubscriptionFetch(false)
        assertEquals(ProblemSignals.Kind.SubscriptionFetch, ProblemSignals.active.value?.kind)
    }

    @Test
    fun noTrafficNeedsAnUnverifiedConnection() {
        ProblemSignals.onDiagnostic(DiagnosticEvents.DNS_FAILURE, "dns", null)
        ProblemSignals.onDiagnostic(DiagnosticEvents.DNS_FAILURE, "dns", null)
        assertNull(ProblemSignals.active.value)
        ProblemSignals.onConnected()
        ProblemSignals.onDiagnostic(DiagnosticEvents.TUNNEL_DROP, "no traffic", "route=C")
        ProblemSignals.onDiagnostic(DiagnosticEvents.TUNNEL_DROP, "no traffic", "route=C")
        assertEquals(ProblemSignals.Active(ProblemSignals.Kind.NoTraffic, "route=C"), ProblemSignals.active.value)
    }
}
