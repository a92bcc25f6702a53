package com.veldario.vpn.core.network

import com.veldario.vpn.platform.Log
import io.ktor.client.plugins.logging.Logger

/** Logger passed to Ktor that redacts each message before writing it at debug level; logging failures are ignored. */
internal class VeldarioApiLogger : Logger {
    override fun log(message: String) {
        // Only the redacted text reaches Log.d, and a throw from either call is swallowed.
        runCatching { Log.d("VeldarioApi", VeldarioRedactor.redact(message)) }
    }
}
