package com.veldario.vpn.core.bugreport

import com.veldario.vpn.platform.Context
import kotlinx.serialization.Serializable
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * Automatic diagnostics reports (crash / ANR / problem / error). Each report carries a stable signature for
 * dedupe and a redacted summary and detail.
 *
 * Crash reports outlive the process that died: the trace is written to a marker file and raised, with its
 * stored signature, on the next launch.
 */
public object AutoReports {

    public const val CRASH: String = "auto_crash"
    public const val ANR: String = "auto_anr"
    public const val PROBLEM: String = "auto_problem"
    public const val ERROR: String = "auto_error"

    /** A queued auto-report, carrying the category it is filed under. */
    public data class Request(val category: String, val signature: String, val summary: String, val detail: String? = null)

    /** Live sink; null until [attach], while requests buffer in [early]. */
    @Volatile private var sink: ((Request) -> Unit)? = null
    private val early = ConcurrentLinkedQueue<Request>()
    private const val EARLY_MAX = 10

    /**
     * Pure signature: `sha1(throwableClass + "\n" + top five frames)`, one entry per line. Messages are not
     * hashed, so the same type and crash site always give the same signature.
     */
    public fun signatureOf(throwableClass: String, frames: List<String>): String =
        sha1((listOf(throwableClass) + frames.take(5)).joinToString("\n"))

    /** Signature from a live throwable: its class name plus its stack frames. */
    public fun signatureOf(throwable: Throwable): String =
        signatureOf(throwable.javaClass.name, throwable.stackTrace.map(::frame))

    /** Signature from a bare stack (ANR), keyed under the fixed type name `"ANR"`. */
    public fun signatureOfStack(stack: Array<StackTraceElement>): String =
        signatureOf("ANR", stack.map(::frame))

    /** Stable virtual throwable for a problem/error `kind`, capped at 64 characters. */
    public fun problemSignature(kind: String): String = "problem:$kind".take(64)

    /** `"Class.method"` — the frame rendering the signature hashes. */
    public fun frame(element: StackTraceElement): String = "${element.className}.${element.methodName}"

    private fun sha1(text: String): String {
        val bytes = MessageDigest.getInstance("SHA-1").digest(text.toByteArray(Charsets.UTF_8))
        // The mask stops negative bytes from sign-extending, so each byte gives exactly two hex
        // digits and a SHA-1 digest gives 40 characters.
        return bytes.joinToString("") { "%02x".format(it.toInt() and 0xFF) }
    }

    /**
     * Route one auto-report. Buffers into the early queue until [attach] when no sink is set yet. Never
     * throws — a reporter must not take down the path that raised it.
     */
    public fun raise(request: Request) {
        // Read the volatile sink once so the null check and the call use the same value, even if
        // attach or reset runs in between.
        val s = sink
        if (s != null) {
            runCatching { s(request) }
            return
        }
        // bounded — past the cap further early reports are dropped
        if (early.size >= EARLY_MAX) return
        early.add(request)
    }

    /** Attach the live sink and flush the early buffer, in FIFO order. */
    public fun attach(target: (Request) -> Unit) {
        this.sink = target
        while (true) {
            val next = early.poll() ?: break
            // Each flushed request is guarded on its own, so one failing sink call does not stop
            // the rest from being delivered.
            runCatching { target(next) }
        }
    }

    /** Test-only reset — the object is process-global, tests must not leak a sink or the early queue. */
    internal fun resetForTest() {
        sink = null
        early.clear()
    }

    // --- crash marker: written synchronously on crash and raised on the next launch. ---

    private fun markerFile(context: Context) = File(context.filesDir, "auto-crash.json")

    /**
     * Writes the signature (computed over the raw throwable) plus the redacted summary and stack to the marker
     * file. Never throws.
     */
    public fun writeCrashMarker(context: Context, throwable: Throwable, stacktrace: String?) {
        runCatching {
            // Only the first line of the message is kept, and a null message leaves "Class: ". The
            // 200-character cap applies after scrubbing.
            val summary = BugReportRedaction.scrub("${throwable.javaClass.name}: ${throwable.message ?: ""}".lineSequence().first())
                .take(200)
            val marker = CrashMarker(
                signature = signatureOf(throwable),
                summary = summary,
                detail = stacktrace?.let { BugReportRedaction.scrub(it).take(8_000) },
            )
            // writeText replaces any existing marker, so only the most recent crash is kept for
            // the next launch.
            markerFile(context).writeText(bugReportJson.encodeToString(CrashMarker.serializer(), marker), Charsets.UTF_8)
        }
    }

    /** On launch: if the last process wrote a crash marker, raise it with its stored signature. */
    public fun raisePreviousCrash(context: Context) {
        val file = markerFile(context)
        if (!file.isFile) return
        val marker = runCatching {
            bugReportJson.decodeFromString(CrashMarker.serializer(), file.readText(Charsets.UTF_8))
        }.getOrNull()
        // The marker is deleted even when it failed to decode, so a corrupt file is dropped
        // instead of failing again on every launch.
        runCatching { file.delete() } // single-shot: read, then delete — never files the same crash twice
        if (marker != null) {
            raise(Request(CRASH, marker.signature, marker.summary, marker.detail))
        }
    }

    @Serializable
    private data class CrashMarker(val signature: String, val summary: String, val detail: String? = null)
}
