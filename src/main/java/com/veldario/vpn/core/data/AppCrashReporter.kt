package com.veldario.vpn.core.data

import com.veldario.vpn.core.bugreport.AutoReports
import com.veldario.vpn.core.cache.AppCrashReportDao
import com.veldario.vpn.core.cache.AppCrashReportEntity
import com.veldario.vpn.core.cache.VeldarioDatabase
import com.veldario.vpn.core.telemetry.AppCrashReport
import com.veldario.vpn.core.telemetry.AppCrashReportFactory
import com.veldario.vpn.core.telemetry.TelemetryGate
import com.veldario.vpn.core.vpn.VeldarioVpnStatusStore
import com.veldario.vpn.platform.Build
import com.veldario.vpn.platform.Context
import com.veldario.vpn.platform.Log
import com.veldario.vpn.platform.SystemClock
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean
import javax.swing.SwingUtilities
import kotlin.system.exitProcess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

object AppCrashReporter {
  private const val TAG = "VeldarioCrash"
  private const val QUEUE_CAP = 50
  private const val FLUSH_BATCH = 25
  private const val ANR_TIMEOUT_MS = 10_000L
  private const val ANR_CHECK_INTERVAL_MS = 5_000L
  private const val ANR_REPORT_COOLDOWN_MS = 15 * 60_000L

  /**
   * SupervisorJob keeps one failed flush or insert from cancelling later launches on this scope.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
  private val json =
    Json {
      encodeDefaults = true
      ignoreUnknownKeys = true
    }

  @Volatile private var dao: AppCrashReportDao? = null

  @Volatile private var endpoint: String? = null

  @Volatile private var installed = false

  @Volatile private var watchdogStarted = false

  @Volatile private var previousHandler: Thread.UncaughtExceptionHandler? = null

  @Volatile var enabled: Boolean = true // crash reporting defaults to on

  /**
   * Internal and replaceable so the exit code can be observed without ending the process.
   */
  @Volatile internal var exit: (Int) -> Unit = { code -> exitProcess(code) }

  @Volatile private var appContext: Context? = null

  fun install(
    context: Context,
    endpoint: String? = null,
  ) {
    val app = context.applicationContext
    appContext = app
    init(app)
    // A blank or whitespace-only endpoint becomes null, so flush does nothing.
    AppCrashReporter.endpoint = endpoint?.trim()?.takeIf { it.isNotEmpty() }
    if (!installed) {
      synchronized(this) {
        if (!installed) {
          // Captured before replacing the default handler; the installed guard keeps a second
          // install from capturing this reporter's own handler and chaining to itself.
          previousHandler = Thread.getDefaultUncaughtExceptionHandler()
          Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            handleUncaughtException(thread, throwable)
          }
          installed = true
        }
      }
    }
    startAnrWatchdog()
    flush()
  }

  /** Uploads queued crash/ANR reports, then deletes ONLY what the server accepted (2xx). Never blocks the caller. */
  fun flush() {
    if (!enabled) return
    val endpointUrl = endpoint ?: return
    if (endpointUrl.isBlank()) return
    val target = dao ?: return
    scope.launch {
      runCatching {
        val batch = target.pending(FLUSH_BATCH)
        if (batch.isEmpty()) return@runCatching
        val reports = batch.map { it.toReport() }
        val ok = postBatch(endpointUrl, reports) // suspend → network runs on Dispatchers.IO
        // Rows stay queued unless the POST returned true, so a failed or rejected upload is
        // retried on a later flush. Each flush sends at most 25 rows, so 60 pending rows need
        // three flushes.
        if (ok) target.deleteByIds(batch.map { it.id })
      }.onFailure { e -> Log.w(TAG, "crash flush failed: ${e::class.java.simpleName}") }
    }
  }

  /** Looks up the crash-report DAO once; a failure is logged and leaves the reporter without storage. */
  internal fun init(context: Context) {
    // A failed lookup leaves dao null, so a later install tries again.
    if (dao != null) return
    runCatching {
      val database = VeldarioDatabase.getInstance(context)
      dao = database.appCrashReportDao()
    }.onFailure { e -> Log.w(TAG, "crash dao unavailable: ${e::class.java.simpleName}") }
  }

  /** Build the queued payload without going through the uncaught-exception handler. */
  internal fun reportForTest(
    throwable: Throwable,
    threadName: String = "test",
  ): AppCrashReport = crashReport(throwable, eventType = "crash", threadName = threadName)

  internal fun handleUncaughtException(
    thread: Thread,
    throwable: Throwable,
  ) {
    // Returns before the crash is stored, the marker is written or exit runs, so the app keeps
    // running.
    if (AwtPeerRace.isBenign(throwable)) {
      runCatching { recordBenignAwtRace(thread, throwable) }
      return
    }
    // 1. Never lose the report; must finish before we tear down.
    runCatching { recordBlocking(throwable, eventType = "crash", threadName = thread.name) }
      .onFailure { e -> Log.w(TAG, "crash capture failed: ${e::class.java.simpleName}") }
    // 2. Let the render fallback react to the crash.
    runCatching { RenderFallback.onCrash(throwable) }
    // 3. Write the crash marker, then hand off to the prior handler or exit.
    appContext?.let { ctx ->
      runCatching {
        // Runs even when reporting is disabled or storage is missing, because it does not depend
        // on the DAO.
        val trace = crashReport(throwable, eventType = "crash", threadName = thread.name).stacktrace
        AutoReports.writeCrashMarker(ctx, throwable, trace)
      }
    }
    // Hand-off is last so the report and marker are already stored; with no earlier handler the
    // process ends with code 10 through the replaceable exit hook.
    previousHandler?.uncaughtException(thread, throwable) ?: exit(10)
  }

  /**
   * A benign AWT peer race is not treated as fatal: log it and send a warning diagnostic, but do
   * not store a crash report or exit.
   */
  private fun recordBenignAwtRace(
    thread: Thread,
    throwable: Throwable,
  ) {
    Log.w(TAG, "ignored AWT peer race on ${thread.name}: ${throwable::class.java.simpleName}")
    val report = crashReport(throwable, eventType = "crash", threadName = thread.name)
    DiagnosticReporter.emit(
      eventType = "other",
      severity = "warning",
      message = "ignored AWT tray menu race (non-fatal)",
      detail = report.stacktrace,
    )
  }

  /** Start the app-level ANR watchdog once. Safe to call repeatedly. */
  private fun startAnrWatchdog() {
    if (watchdogStarted) return
    synchronized(this) {
      if (watchdogStarted) return
      watchdogStarted = true
      Thread(AnrWatchdog(), "veldario-anr-watchdog").apply {
        // Daemon so the watchdog never keeps the JVM alive on shutdown.
        isDaemon = true
        start()
      }
    }
  }

  /** Polls whether the UI/EDT is responsive. Posts a probe; if it is not answered within the
   * timeout, the EDT is being starved. */
  private class AnrWatchdog : Runnable {
    private var lastReportAtMillis = 0L

    override fun run() {
      while (!Thread.currentThread().isInterrupted) {
        // A fresh flag per probe keeps a late answer to an earlier probe from marking this one
        // answered.
        val answered = AtomicBoolean(false)
        SwingUtilities.invokeLater {
          // Refresh the live EDT-stack snapshot, then mark answered (also the liveness probe).
          EventThreadStack.noteCurrent()
          answered.set(true)
        }
        val startedAt = SystemClock.uptimeMillis()
        sleep(ANR_TIMEOUT_MS)
        if (!answered.get()) {
          val now = System.currentTimeMillis()
          // lastReportAtMillis starts at 0, so the first unanswered probe is always reported.
          // Later ones are reported at most once per 15 minutes.
          if (now - lastReportAtMillis >= ANR_REPORT_COOLDOWN_MS) {
            lastReportAtMillis = now
            recordAnr(EventThreadStack.capture())
          }
          // Keep checking while blocked, but avoid hammering while the UI stays wedged.
          val elapsed = SystemClock.uptimeMillis() - startedAt
          // After a full 10 s timeout the elapsed time already exceeds the 5 s interval, so a
          // wedged EDT is probed again at once.
          if (elapsed < ANR_CHECK_INTERVAL_MS) sleep(ANR_CHECK_INTERVAL_MS - elapsed)
        } else {
          sleep(ANR_CHECK_INTERVAL_MS)
        }
      }
    }

    private fun sleep(ms: Long) {
      // Thread.sleep clears the interrupt flag when it throws; setting it again lets the run loop
      // see it and stop.
      runCatching { Thread.sleep(ms) }.onFailure { Thread.currentThread().interrupt() }
    }
  }

  /** Queue and log one ANR using the same payload pipeline as crash reports. */
  private fun recordAnr(stack: Array<StackTraceElement>) {
    if (!enabled) return
    val target = dao ?: return
    val live = VeldarioVpnStatusStore.snapshot()
    val report =
      AppCrashReportFactory.fromMainThreadStack(
        eventType = "anr",
        stackTrace = stack,
        threadName = "main",
        connectionPhase = live.phase.name,
        appVersion = "3.0.2",
        appEnvironment = "prod",
        androidSdk = 0,
        deviceModel = "${Build.MANUFACTURER} ${Build.MODEL}",
        occurredAtMillis = System.currentTimeMillis(),
      )
    scope.launch {
      runCatching {
        target.insert(report.toEntity())
        // Keeps at most the 50 newest rows so the queue stays bounded while uploads fail.
        target.trimToNewest(QUEUE_CAP)
      }.onFailure { e -> Log.w(TAG, "anr record failed: ${e::class.java.simpleName}") }
    }
    DiagnosticReporter.emit("anr", "error", report.message, report.stacktrace)
    // Auto-file the ANR, grouped by its stack signature.
    AutoReports.raise(
      AutoReports.Request(
        category = "auto_anr",
        signature = AutoReports.signatureOfStack(stack),
        summary = "ANR: ${stack.firstOrNull()?.let { AutoReports.frame(it) } ?: "stack unavailable"}",
        detail = report.stacktrace,
      ),
    )
    // Let the render fallback react to the ANR.
    RenderFallback.onAnr(stack)
  }

  private fun recordBlocking(
    throwable: Throwable,
    eventType: String,
    threadName: String,
  ) {
    if (!enabled) return
    val target = dao ?: return
    val report = crashReport(throwable, eventType, threadName)
    // Blocks the crashing thread until the row is written; a fire-and-forget launch could be lost
    // when the process exits right after.
    runBlocking(Dispatchers.IO) {
      target.insert(report.toEntity())
      target.trimToNewest(QUEUE_CAP)
    }
    // Also queue a fatal diagnostic for the crash.
    DiagnosticReporter.enqueueBlocking(
      eventType = "crash",
      severity = "fatal",
      message = report.message,
      detail = report.stacktrace,
      connectionPhase = report.connectionPhase,
    )
  }

  private fun crashReport(
    throwable: Throwable,
    eventType: String,
    threadName: String,
  ): AppCrashReport {
    val live = VeldarioVpnStatusStore.snapshot()
    return AppCrashReportFactory.fromThrowable(
      eventType = eventType,
      throwable = throwable,
      threadName = threadName,
      connectionPhase = live.phase.name,
      appVersion = "3.0.2",
      appEnvironment = "prod",
      androidSdk = 0,
      deviceModel = "${Build.MANUFACTURER} ${Build.MODEL}",
      occurredAtMillis = System.currentTimeMillis(),
    )
  }

  @Serializable
  private data class AppCrashReportBatchRequest(
    val reports: List<AppCrashReport>,
  )

  /** POST one batch. True only on 2xx (safe to delete the rows). */
  private suspend fun postBatch(
    endpoint: String,
    reports: List<AppCrashReport>,
  ): Boolean =
    withContext(Dispatchers.IO) {
      /**
       * A refused endpoint counts as not accepted, so nothing is deleted.
       */
      if (!TelemetryGate.allows(endpoint)) return@withContext false
      val body =
        json.encodeToString(
          AppCrashReportBatchRequest.serializer(),
          AppCrashReportBatchRequest(reports),
        )
      val conn = URL(endpoint).openConnection() as HttpURLConnection
      conn.requestMethod = "POST"
      conn.connectTimeout = 8_000
      conn.readTimeout = 8_000
      conn.doOutput = true
      conn.setRequestProperty("Content-Type", "application/json")
      try {
        conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
        val code = conn.responseCode
        // Redirects and error codes also return false and keep the rows.
        code in 200..299
      } catch (_: Exception) {
        false
      } finally {
        conn.disconnect()
      }
    }
}

/**
 * Field-for-field copy into the cache entity. toReport below is its mirror, so a field added to
 * one side must be added to the other.
 */
internal fun AppCrashReport.toEntity(): AppCrashReportEntity = AppCrashReportEntity(
    eventType = eventType,
    throwableClass = throwableClass,
    message = message,
    stacktrace = stacktrace,
    threadName = threadName,
    connectionPhase = connectionPhase,
    appVersion = appVersion,
    appEnvironment = appEnvironment,
    androidSdk = androidSdk,
    deviceModel = deviceModel,
    occurredAtMillis = occurredAtMillis,
)

/**
 * Inverse of toEntity. Every field is copied back unchanged.
 */
internal fun AppCrashReportEntity.toReport(): AppCrashReport = AppCrashReport(
    eventType = eventType,
    throwableClass = throwableClass,
    message = message,
    stacktrace = stacktrace,
    threadName = threadName,
    connectionPhase = connectionPhase,
    appVersion = appVersion,
    appEnvironment = appEnvironment,
    androidSdk = androidSdk,
    deviceModel = deviceModel,
    occurredAtMillis = occurredAtMillis,
)
