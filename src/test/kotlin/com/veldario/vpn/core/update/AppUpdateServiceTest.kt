package com.veldario.vpn.core.update

import kotlinx.coroutines.test.runTest
import stubs.backend.BackendStandIn
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals

class AppUpdateServiceTest {
    private val server = BackendStandIn.Server(0, false)
    private val endpoint = AppUpdateService.endpoint

    @AfterTest
    fun stop() {
        AppUpdateService.endpoint = endpoint
        server.close()
    }

    @Test
    fun unsignedManifestReadsAsUpToDate() = runTest {
        AppUpdateService.endpoint = "http://127.0.0.1:${server.port}/apps/windows/wedbaz/latest.json"
        assertEquals(AppUpdateStatus.UpToDate, AppUpdateService.check(currentCode = 600))
        assertEquals(1, server.state.received["update_manifest"])
    }

    @Test
    fun newerBuildBelowMinimumIsMandatory() {
        val latest = AppLatestVersion(available = true, versionCode = 700, apkUrl = "https://x.example/a", minSupportedCode = 650)
        assertEquals(AppUpdateStatus.Mandatory(latest), AppUpdateService.evaluate(600, latest))
        assertEquals(AppUpdateStatus.Optional(latest), AppUpdateService.evaluate(690, latest))
    }
}
