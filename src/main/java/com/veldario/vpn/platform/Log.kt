package com.veldario.vpn.platform

import com.veldario.vpn.core.network.VeldarioRedactor
import java.io.PrintWriter
import java.io.StringWriter
import java.util.ArrayDeque
import java.util.ArrayList

/**
 * Stand-in for `android.util.Log` so common code has one logging call. Keeps a small in-memory
 * ring of recent lines and, once [logFile] is set, appends lines to that file from a background
 * writer thread. Lines are mirrored to stderr when [echoToStderr] is on
 * (-Dveldario.log.stderr=true).
 */
object Log {
    /**
     * Any priority other than these five is logged with level "E" by write.
     */
    const val VERBOSE = 2
    const val DEBUG = 3
    const val INFO = 4
    const val WARN = 5
    const val ERROR = 6

    private const val RING_SIZE = 400
    // Once the log file grows past this it is rotated to `<name>.1` (one generation).
    private const val MAX_FILE_BYTES = 1_500_000L
    private val ring = ArrayDeque<String>(RING_SIZE)
    private val lock = Any()

    // Lines are written off the caller thread by a single writer thread in FIFO order. The queue
    // is bounded: when it is full, lines are dropped at enqueue rather than blocking the caller;
    // the in-memory ring still has them.
    private val pending =
        java.util.concurrent.LinkedBlockingQueue<String>(PENDING_CAP)
    private val writerStarted = java.util.concurrent.atomic.AtomicBoolean(false)
    private val enqueued = java.util.concurrent.atomic.AtomicLong(0)
    private val written = java.util.concurrent.atomic.AtomicLong(0)
    private val flushLock = Object()
    // Waits until every line enqueued so far is on disk. Bounded wait so a slow disk can never
    // hang the caller; returns false on timeout.
    fun flush(timeoutMs: Long = 2_000): Boolean {
        // The target is taken once, so lines enqueued after this call starts are not waited for.
        val target = enqueued.get()
        // For example, the default 2_000 ms becomes 2_000_000_000 ns.
        val deadline = System.nanoTime() + timeoutMs * 1_000_000
        synchronized(flushLock) {
            while (written.get() < target) {
                // Rounded down to whole ms, so under 1 ms left gives 0 and returns false rather
                // than calling wait(0), which would wait with no limit.
                val left = (deadline - System.nanoTime()) / 1_000_000
                if (left <= 0) return false
                (flushLock as Object).wait(left)
            }
            return true
        }
    }

    @Volatile var logFile: java.io.File? = null
    /**
     * Mirror every line to stderr; off unless the system property `veldario.log.stderr` is "true".
     */
    @Volatile var echoToStderr: Boolean =
        System.getProperty("veldario.log.stderr") == "true"

    fun v(tag: String, msg: String): Int = write(VERBOSE, tag, msg, null)
    fun d(tag: String, msg: String): Int = write(DEBUG, tag, msg, null)
    fun d(tag: String, msg: String, tr: Throwable?): Int = write(DEBUG, tag, msg, tr)
    fun i(tag: String, msg: String): Int = write(INFO, tag, msg, null)
    fun i(tag: String, msg: String, tr: Throwable?): Int = write(INFO, tag, msg, tr)
    fun w(tag: String, msg: String): Int = write(WARN, tag, msg, null)
    fun w(tag: String, msg: String, tr: Throwable?): Int = write(WARN, tag, msg, tr)
    fun w(tag: String, tr: Throwable?): Int = write(WARN, tag, "", tr)

    fun e(tag: String, msg: String): Int = write(ERROR, tag, msg, null)

    fun e(tag: String, msg: String, tr: Throwable?): Int = write(ERROR, tag, msg, tr)

    fun getStackTraceString(tr: Throwable?): String {
        if (tr == null) return ""
        val sw = StringWriter()
        tr.printStackTrace(PrintWriter(sw))
        return sw.toString()
    }

    /**
     * Scrub credentials from a free-form log line via [VeldarioRedactor] before it is stored or
     * echoed. If redaction itself throws, the whole line is REPLACED rather than kept unscrubbed.
     */
    internal fun redacted(text: String): String =
        if (text.isEmpty()) text
        else runCatching { VeldarioRedactor.redact(text) }.getOrDefault("[line withheld]")

    /** Most recent lines (oldest first). */
    fun recent(max: Int = RING_SIZE): List<String> = synchronized(lock) { ring.toList().takeLast(max) }

    private fun write(priority: Int, tag: String, msg: String, tr: Throwable?): Int {
        val level = when (priority) {
            VERBOSE -> "V"
            DEBUG -> "D"
            INFO -> "I"
            WARN -> "W"
            else -> "E"
        }
        // Only the throwable's short class name and the first 300 chars of its message are
        // appended, not the full stack trace. The whole line is run through [redacted] before it
        // is stored or echoed.
        val trace = if (tr == null) "" else " | ${tr.javaClass.simpleName}: ${tr.message.orEmpty().take(300)}"
        // Only msg and trace are redacted; the tag and timestamp are kept as given.
        val line = "${java.time.Instant.now()} $level/$tag: ${redacted("$msg$trace")}"
        synchronized(lock) {
            // The ring holds at most RING_SIZE (400) lines, evicting the oldest first.
            if (ring.size >= RING_SIZE) ring.removeFirst()
            ring.addLast(line)
        }
        if (logFile != null) {
            ensureWriter()
            // The writer starts lazily, only once a line is bound for a file.
            if (pending.offer(line)) enqueued.incrementAndGet()
            // queue full: the line is dropped and not counted, so flush() doesn't wait for it
        }
        if (echoToStderr) System.err.println(line)
        // Always returns 0, whatever was stored, queued or dropped.
        return 0
    }

    private const val PENDING_CAP = 4_000
    private const val WRITE_BATCH = 512

    private fun ensureWriter() {
        // compareAndSet lets only the first caller start a writer, even when first writes race.
        if (!writerStarted.compareAndSet(false, true)) return
        val writer = Thread({ drainLoop() }, "veldario-log-writer")
        // A daemon thread doesn't keep the JVM alive, which is why the shutdown hook flushes.
        writer.isDaemon = true
        writer.start()
        // Flush pending lines on JVM exit; failure to register the hook is ignored.
        runCatching { Runtime.getRuntime().addShutdownHook(Thread({ flush(1000) }, "veldario-log-flush")) }
    }

    private fun drainLoop() {
        val batch = ArrayList<String>(WRITE_BATCH)
        while (true) {
            val first = try {
                pending.take()
            } catch (_: InterruptedException) {
                // An interrupt ends the writer for good; writerStarted stays true, so no other
                // writer starts.
                return
            }
            batch.add(first)
            // Up to WRITE_BATCH - 1 more lines, so a batch holds at most 512 including the first.
            pending.drainTo(batch, WRITE_BATCH - 1)
            appendToFile(batch)
            // A line is counted here, AFTER its write: flush() must mean "on disk", not
            // "dequeued".
            written.addAndGet(batch.size.toLong())
            batch.clear()
            synchronized(flushLock) { (flushLock as Object).notifyAll() }
        }
    }

    private fun appendToFile(lines: List<String>) {
        // Read once per batch; if logFile has been cleared, the batch is discarded but still
        // counted as written.
        val f = logFile ?: return
        // I/O errors are swallowed and the batch is still counted, so flush() never waits on a
        // failed write.
        runCatching {
            // Checked before appending, so the file can pass MAX_FILE_BYTES by up to one batch.
            if (f.length() > MAX_FILE_BYTES) {
                val old = java.io.File(f.parentFile, f.name + ".1")
                old.delete()
                f.renameTo(old)
            }
            // One append per batch, not per line.
            f.appendText(lines.joinToString("\n", postfix = "\n"))
        }
    }
}
