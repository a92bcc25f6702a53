package com.veldario.vpn.core.engine

import com.veldario.vpn.platform.Log
import java.io.IOException

/**
 * Opens the engine pipe and, unless [trustAnyServer] is set, verifies that the
 * pipe's server process ID matches the engine service's process ID.
 */
class PipeConnector(
    private val path: String = EngineClient.PIPE_PATH,
    private val serviceName: String = ENGINE_SERVICE_NAME,
    private val trustAnyServer: Boolean = trustAnyServerRequested(),
    private val open: (String) -> PipeHandle = WindowsPipe::open,
    private val servicePid: (String) -> Long? = WindowsPipe::servicePid,
) : EngineConnector {

    override fun connect(): EngineConnection {

        // Retry a busy pipe up to 40 times, 50 ms apart.
        var last: Throwable? = null
        // This waits about 2 s in total. Only PipeBusyException is retried, and other open
        // failures propagate at once.
        repeat(40) {
            val handle = try {
                open(path)
            } catch (e: PipeBusyException) {
                last = e
                Thread.sleep(50)
                return@repeat
            }
            val serverPid = handle.serverProcessId
            if (!trustAnyServer && !PipeServerTrust.trusted(serverPid, servicePid(serviceName))) {
                // Close errors are ignored so the caller sees the refusal below.
                runCatching { handle.close() }
                Log.w(TAG, "engine pipe is not served by the $serviceName service " +
                    "(server pid $serverPid); refused")
                // A refusal is never retried because the throw leaves the loop.
                throw IOException("engine pipe is not served by the $serviceName service")
            }
            return PipeConnection(handle)
        }
        // This is reached only when all 40 opens were busy, so the last PipeBusyException is
        // rethrown.
        throw (last ?: IOException("engine pipe busy"))
    }

    private companion object {
        const val TAG: String = "VeldarioEngine"
    }
}
