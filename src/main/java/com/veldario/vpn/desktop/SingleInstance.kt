package com.veldario.vpn.desktop

import com.veldario.vpn.platform.Log
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.io.RandomAccessFile
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.channels.FileLock
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.HexFormat

/**
 * Only one instance may run at a time: a second launch hands its arguments to the running
 * instance and quits.
 *
 * The loopback socket answers only to a session token written next to its port in the
 * instance directory.
 */
class SingleInstance private constructor(
    private val lock: FileLock,
    private val server: ServerSocket,
    private val token: String,
) {
    /** Accepts forwarded argument lines from later launches on a daemon thread. */
    fun serve(onArgs: (List<String>) -> Unit) {
        Thread(
            {
                while (!server.isClosed) {
                    // Accept fails once release() has closed the server; the loop then sees
                    // isClosed and ends instead of spinning.
                    val socket = runCatching { server.accept() }.getOrNull() ?: continue
                    // Any exception from reading or from onArgs is swallowed here, so one bad
                    // connection never ends the accept loop.
                    runCatching {
                        // soTimeout bounds each blocked read; readForwarded's deadline bounds the
                        // frame as a whole.
                        socket.soTimeout = READ_TIMEOUT_MS
                        socket.use {
                            val lines = readForwarded(it.getInputStream(), token)
                            if (lines != null) {
                                onArgs(lines)
                            }
                        }
                    }
                }
            },
            "veldario-single-instance",
        ).apply {
            isDaemon = true
        }.start()
    }

    /**
     * Closing the server first stops the accept loop. Each step is wrapped separately, so a failed
     * close still releases the lock.
     */
    fun release() {
        runCatching { server.close() }
        runCatching { lock.release() }
    }

    companion object {
        private const val TAG = "VeldarioInstance"
        private const val READ_TIMEOUT_MS = 3_000

        /** Limits on a forwarded frame. */
        const val MAX_TOKEN_BYTES = 64
        const val MAX_ARG_LINES = 16
        const val MAX_LINE_BYTES = 8 * 1024
        const val MAX_TOTAL_BYTES = 64 * 1024

        /** Shared, stackless signal for a frame that overran its budget. */
        private val overflow = ReadLimit()

        /**
         * Reads one token-prefixed argument frame from `input`.
         *
         * The socket is loopback, so the peer is always this machine, but the port is published in
         * `instance.port`. The launch frame is therefore bounded twice: a byte budget and a
         * wall-clock deadline. The deadline counts partial lines too, so a peer that opens the
         * socket and then drips bytes -- one more each time `soTimeout` would renew -- still costs
         * this reader only [deadlineMs], and the accept loop is not wedged behind it.
         *
         * Returns `null` on a wrong token, an oversized frame or the deadline passing; the caller
         * must treat those as "nobody asked", never as a launch to honour.
         */
        internal fun readForwarded(
            input: InputStream,
            token: String,
            deadlineMs: Long = READ_TIMEOUT_MS.toLong(),
            nanoTime: () -> Long = System::nanoTime,
        ): List<String>? {
            val started = nanoTime()
            val stream = if (input is BufferedInputStream) input else BufferedInputStream(input)
            var total = 0

            fun line(limit: Int): ByteArray? {
                val buffer = ByteArrayOutputStream()
                while (true) {
                    // Checked before every byte, so a partial line still counts toward the
                    // deadline; 3_000 ms is 3_000_000_000 ns.
                    if (nanoTime() - started > deadlineMs * 1_000_000L) {
                        throw overflow
                    }
                    val next = stream.read()
                    if (next < 0) {
                        return if (buffer.size() == 0) null else buffer.toByteArray()
                    }
                    total += 1
                    // The budget spans the whole frame, token line and line feeds included.
                    if (total > MAX_TOTAL_BYTES) {
                        throw overflow
                    }
                    if (next == '\n'.code) {
                        val bytes = buffer.toByteArray()
                        // CRLF framing: a client writing the frame from a text stream sends CR LF,
                        // and the rule is "read lines", not "split on LF" -- otherwise the carriage
                        // return becomes the last byte of the last argument.
                        return if (bytes.isNotEmpty() && bytes.last() == '\r'.code.toByte()) {
                            bytes.copyOf(bytes.size - 1)
                        } else {
                            bytes
                        }
                    }
                    // The check comes after the LF test, so a line of exactly `limit` bytes plus
                    // LF fits. A CR is buffered like any byte, so a CRLF line holds only `limit -
                    // 1` bytes.
                    if (buffer.size() >= limit) {
                        throw overflow
                    }
                    buffer.write(next)
                }
            }

            return try {
                val presented = line(MAX_TOKEN_BYTES) ?: return null
                // isEqual compares in time independent of where the bytes first differ.
                if (!MessageDigest.isEqual(presented, token.encodeToByteArray())) {
                    return null
                }
                val args = ArrayList<String>()
                while (true) {
                    val next = line(MAX_LINE_BYTES) ?: break
                    // A seventeenth line rejects the whole frame rather than truncating it. Blank
                    // lines count here even though they are dropped below.
                    if (args.size >= MAX_ARG_LINES) {
                        return null
                    }
                    args.add(next.decodeToString())
                }
                // A frame with only the token yields an empty list, not null.
                args.filter { it.isNotBlank() }
            } catch (limit: ReadLimit) {
                null
            }
        }

        /**
         * Returns a handle when this is the first instance, or `null` after the arguments were
         * forwarded to a running one and this process should exit.
         */
        fun acquireOrForward(dir: File, args: List<String>): SingleInstance? {
            dir.mkdirs()
            val lockFile = File(dir, "instance.lock")
            val portFile = File(dir, "instance.port")
            val channel = RandomAccessFile(lockFile, "rw").channel
            // tryLock gives null when another process holds the lock and throws if this JVM
            // already holds it; both mean an instance is running.
            val lock = runCatching { channel.tryLock() }.getOrNull()
            if (lock == null) {
                forward(portFile, args)
                channel.close()
                return null
            }
            // Port 0 picks a free port, and binding to loopback keeps it off other hosts.
            val server = ServerSocket(0, 8, InetAddress.getLoopbackAddress())
            // 16 random bytes give 32 hex characters, well under MAX_TOKEN_BYTES.
            val token = HexFormat.of().formatHex(ByteArray(16).also { SecureRandom().nextBytes(it) })
            // Written only after the socket is bound, so the published port is already listening.
            portFile.writeText("${server.localPort}\n$token\n")
            return SingleInstance(lock, server, token)
        }

        /**
         * Sends the arguments to the running instance. A bare re-launch (no arguments) is sent as
         * a `--show` request.
         */
        private fun forward(portFile: File, args: List<String>) {
            // 10 tries with a 200 ms pause give the first instance about 2 s to write its port
            // file.
            repeat(10) {
                val lines = runCatching { portFile.readLines() }.getOrNull()
                val port = lines?.getOrNull(0)?.trim()?.toIntOrNull()
                val token = lines?.getOrNull(1)?.trim()
                if (port != null && token != null) {
                    val sent = runCatching {
                        Socket(InetAddress.getLoopbackAddress(), port).use { socket ->
                            val writer =
                                socket.getOutputStream().bufferedWriter()
                            // The token leads the frame, so the peer rejects a stranger without
                            // reading the arguments that follow it.
                            writer.write(token)
                            writer.write("\n")
                            // A bare re-launch still sends a non-empty argument list.
                            writer.write((args.ifEmpty { listOf("--show") }).joinToString("\n"))
                            writer.write("\n")
                            writer.flush()
                        }
                    }.isSuccess
                    if (sent) {
                        return
                    }
                }
                // Wait before the next attempt.
                Thread.sleep(200)
            }
            Log.w(TAG, "the running instance did not answer")
        }

        /** A forwarding frame overran its byte budget or deadline. */
        private class ReadLimit : RuntimeException(null, null, false, false)
    }
}
