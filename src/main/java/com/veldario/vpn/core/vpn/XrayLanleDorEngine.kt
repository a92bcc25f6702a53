package com.veldario.vpn.core.vpn

import com.veldario.vpn.core.engine.ActiveTunnel
import com.veldario.vpn.core.engine.EngineRuntime
import com.veldario.vpn.core.model.VpnProfile
import com.veldario.vpn.core.network.VeldarioRedactor
import com.veldario.vpn.platform.Log
import lanledor.CoreCallbackHandler
import lanledor.CoreController
import lanledor.Lanledor

/**
 * [VpnEngine] implementation backed by Xray-core running in-process via [Lanledor].
 *
 * [isAvailable] is true only when the engine runtime responds. Every Xray/engine call
 * below is guarded; a core start failure is returned as a redacted [VpnStartResult.Failed].
 */
class XrayLanleDorEngine : VpnEngine {
    override val name: String = "xray-engine-service"

    @Volatile private var controller: CoreController? = null

    /** Available only when the engine runtime responds. */
    override fun isAvailable(): Boolean = runCatching { EngineRuntime.hello() }.isSuccess

    override fun start(profile: VpnProfile, options: VpnStartOptions): VpnStartResult {
        val raw = profile.rawConfig?.trim().orEmpty()
        // Refuse to start without runtime config.
        if (raw.isBlank()) {
            return VpnStartResult.Failed("VPN profile does not include runtime config material")
        }

        // Fresh local proxy credentials for this session.
        val appProxy = VpnLocalProxyCredentials.generate()
        // This returns before stop(), so a config that can't be rendered leaves any running tunnel
        // untouched.
        val config = try {
            XrayConfig.forProfile(profile, appProxy)
        } catch (error: Throwable) {
            return VpnStartResult.Failed(error.message ?: "Unsupported VPN config")
        }

        // Log the resolved per-site routing policy.
        val routingSpec = SiteRulesRouting.specFor(profile)
        if (!routingSpec.isOff) Log.i("VeldarioVpn", routingSpec.summary)

        // Start from a clean state so a retry never half-stacks a previous loop.
        stop()
        return try {
            val core = Lanledor.newCoreController(CoreCallback())
            try {
                core.startLoop(config, true, options.killSwitch, options.allowLan)
            } catch (error: Throwable) {
                // Release the controller if the loop failed to start.
                runCatching { core.close() }
                // Rethrown so the outer catch resets state and reports a redacted cause.
                throw error
            }
            // startLoop can return without throwing and still leave the core stopped.
            if (!core.isRunning) {
                runCatching { core.close() }
                return VpnStartResult.Failed("Xray core did not enter running state")
            }
            // The loop is up: publish the controller, its core id and the proxy credentials.
            controller = core
            ActiveTunnel.coreId = core.coreId
            VpnLocalProxy.info = appProxy
            VpnStartResult.Started
        } catch (error: Throwable) {
            // Never leave a half-started loop or stale proxy creds.
            stop()
            // Report the cause, redacted so it can't leak secrets.
            val cause = (error.message ?: error.cause?.message ?: error.javaClass.simpleName)
            // Redacted first, then capped at 200 characters.
            val detail = VeldarioRedactor.redact(cause).take(200)
            Log.w("VeldarioVpn", "Xray startLoop failed: $detail")
            VpnStartResult.Failed("Xray core failed: $detail")
        }
    }

    override fun measureDelay(url: String): Long = try {
        // -1 covers both "no controller" and a failed measurement.
        controller?.measureDelay(url) ?: -1L
    } catch (expected: Throwable) {
        -1L
    }

    override fun isRunning(): Boolean = try {
        controller?.isRunning ?: false
    } catch (expected: Throwable) {
        false
    }

    override fun queryStats(tag: String, direction: String): Long = try {
        controller?.queryStats(tag, direction) ?: 0L
    } catch (expected: Throwable) {
        0L
    }

    override fun stop() {
        VpnLocalProxy.info = null
        // Clear the published core id before tearing the core down.
        ActiveTunnel.coreId = null
        // Cleared before teardown, so a later stop() finds null and does not close the same
        // controller again.
        val current = controller
        controller = null
        if (current != null) {
            // Each step is guarded separately, so a failing stopLoop still reaches close.
            runCatching { current.stopLoop() }
            runCatching { current.close() }
        }
    }

    /** Callback from Xray-core. Only ever surfaces redacted status lines to logcat. */
    private class CoreCallback : CoreCallbackHandler {
        override fun startup(): Long = 0L
        override fun shutdown(): Long = 0L
        override fun onEmitStatus(status: Long, msg: String?): Long {
            Log.d("VeldarioVpn", XrayRuntimeLog.statusLine(status, msg))
            return 0L
        }
    }
}
