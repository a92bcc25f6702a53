package com.veldario.vpn.core.network

import com.veldario.vpn.core.engine.EngineNetwork
import com.veldario.vpn.platform.Context
import com.veldario.vpn.platform.NetworkInfo
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.test.runTest

class CarrierRanksTest {
    @AfterTest
    fun reset() {
        V22Features.resetForTest()
        CarrierRanks.setForTest(null, emptyMap(), 0L)
    }

    @Test
    fun refreshAsksForTheCurrentNetworkClassAndRanksByTheAnswer() = runTest {
        V22Features.current = V22Switches(carrierRank = true)
        NetworkInfo.update(EngineNetwork(true, 2, "eth0", "ethernet", true, false, 1L))
        var asked = ""
        V22Features.fetcher = { url ->
            asked = url
            """{"available":true,"routes":[{"route_hash":"${CarrierRanks.hash("b")}","score":0.9}]}"""
        }
        CarrierRanks.refresh(Context(Files.createTempDirectory("ranks").toFile()))
        assertTrue("network=ethernet" in asked, asked)
        assertEquals(listOf("b", "a"), CarrierRanks.order(listOf("a", "b")) { CarrierRanks.scoreFor("net:ethernet", listOf(it)) })
    }
}
