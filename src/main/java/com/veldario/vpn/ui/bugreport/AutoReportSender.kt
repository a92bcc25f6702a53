/*
 * Decides whether an automatic anomaly report may go out, then builds and submits it in the
 * background. A report is let through only if a daily counter and a per-signature timestamp, both
 * kept in one preferences file, allow it. The permitted request is then turned into a report body
 * that combines the VPN status snapshot, scrubbed recent diagnostics, a log tail and device
 * details. The check runs on the caller's thread before the coroutine starts, so the quota is
 * spent even when the later submission fails.
 */
package com.veldario.vpn.ui.bugreport

import com.veldario.vpn.brand.AppBrand
import com.veldario.vpn.core.bugreport.AutoReports
import com.veldario.vpn.core.bugreport.BugReportApp
import com.veldario.vpn.core.bugreport.BugReportBody
import com.veldario.vpn.core.bugreport.BugReportDiagnostic
import com.veldario.vpn.core.bugreport.BugReportLimits
import com.veldario.vpn.core.bugreport.BugReportOutbox
import com.veldario.vpn.core.bugreport.BugReportRedaction
import com.veldario.vpn.core.bugreport.BugReportState
import com.veldario.vpn.core.bugreport.tailWithin
import com.veldario.vpn.core.data.DataStoreLocalAppPreferences
import com.veldario.vpn.core.data.DiagnosticReporter
import com.veldario.vpn.core.vpn.VeldarioVpnStatusStore
import com.veldario.vpn.platform.Build
import com.veldario.vpn.platform.Context
import com.veldario.vpn.platform.Log
import com.veldario.vpn.platform.NetworkInfo
import com.veldario.vpn.platform.SharedPreferences

import java.time.LocalDate
import java.util.Locale
import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Sends automatic anomaly reports through the bug-report outbox, throttled per day and per signature.
 *
 * Sending is fire-and-forget: failures are only logged.
 */
internal class AutoReportSender(
    private val context: Context,
    private val outbox: () -> BugReportOutbox,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
) {
    // Created on first use, so the preferences file is opened only once a report is actually
    // attempted.
    private val prefs: SharedPreferences by lazy { context.getSharedPreferences(PREFS, 0) }

    /** Fire-and-forget: the report is built and submitted on [scope]; failures are only logged. */
    fun send(request: AutoReports.Request) {
        // A throttled request returns here without launching anything or logging.
        if (!claim(request.signature)) return
        scope.launch {
            try {
                // Body construction runs inside the try as well, so a failure while gathering data
                // is logged the same way as a failed submission.
                val result = outbox().submitAuto(autoReportBody(request))
                Log.i(TAG, "automatic report ${request.category} ${request.signature.take(12)}: ${result::class.java.simpleName}")
            } catch (error: Throwable) {
                // Reporting is best-effort; failures are only logged.
                Log.w(TAG, "automatic report failed: ${error::class.java.simpleName}")
            }
        }
    }

    /**
     * Daily cap and per-signature throttle. Returns `true` when the report is permitted and records it against the
     * quota; `false` when the daily cap is reached or the same signature was reported within [PER_SIGNATURE_MS].
     * Synchronised so concurrent triggers cannot both claim the last slot.
     */
    @Synchronized
    internal fun claim(signature: String): Boolean {
        val now = clock()
        // Whole days since the epoch in UTC, formatted as an ISO date; for example now =
        // 90,000,000 gives day 1, which is "1970-01-02".
        val today = LocalDate.ofEpochDay(now / 86_400_000).toString()
        val storedDay = prefs.getString(KEY_DAY, null)
        // The counter counts only when the stored day matches today, so the first claim on a new
        // day starts again from zero.
        var dayCount = if (storedDay == today) prefs.getInt(KEY_COUNT, 0) else 0
        if (dayCount >= PER_DAY) return false
        // The key uses only the first 64 characters, so signatures that share that prefix share
        // one throttle entry, matching the truncated signature put in the body.
        val key = KEY_SIG + signature.take(64)
        val lastSent = prefs.getLong(key, 0L)
        // A stored 0 means the signature was never sent. Otherwise the window is 21,600,000 ms, so
        // a signature sent at 10:00 is refused until 16:00.
        if (lastSent > 0L && now - lastSent < PER_SIGNATURE_MS) return false
        dayCount += 1
        // Day, count and signature time are written in one edit, so a permitted claim updates all
        // three together. Signature entries are never cleared when the day changes.
        prefs.edit().putString(KEY_DAY, today).putInt(KEY_COUNT, dayCount).putLong(key, now).apply()
        return true
    }

    private suspend fun autoReportBody(request: AutoReports.Request): BugReportBody {
        val status = VeldarioVpnStatusStore.snapshot()
        // If the install id cannot be read, the report still goes out with an empty id.
        val installId = runCatching { DataStoreLocalAppPreferences(context).ensureInstallId() }.getOrDefault("")
        val diagnostics = DiagnosticReporter.recentForReport(BugReportLimits.DIAGNOSTICS_MAX).map { event ->
            BugReportDiagnostic(
                eventType = event.eventType,
                severity = event.severity,
                message = event.message?.let(BugReportRedaction::scrub),
                detail = event.detail?.let(BugReportRedaction::scrub),
                connectionPhase = event.connectionPhase,
                networkType = event.networkType,
                count = event.count,
                occurredAt = event.occurredAtMillis,
            )
        }
        // The request detail is scrubbed and cut to 6,000 characters, then separated from the log
        // tail by a blank line.
        val logTailContent = request.detail?.let { "\n\n" + BugReportRedaction.scrub(it).take(6_000) }
        // An unreadable log tail counts as empty. If both parts are blank, logTail becomes null;
        // otherwise the joined text goes through tailWithin with the byte limit.
        val combined = ((runCatching { logTail(context) }.getOrNull() ?: "") + (logTailContent ?: ""))
            .ifBlank { null }?.let { tailWithin(it, BugReportLimits.LOG_TAIL_MAX_BYTES) }
        // Each body gets a fresh random report id, and free-text fields are scrubbed before
        // truncation: 200 characters for the summary, 80 for the route label and error.
        return BugReportBody(
            reportId = UUID.randomUUID().toString(),
            category = request.category,
            message = BugReportRedaction.scrub(request.summary).take(200),
            includeLogs = true,
            app = BugReportApp(
                brand = AppBrand.current.key,
                appVersion = "3.0.2",
                versionCode = 690,
                installId = installId,
                osVersion = Build.VERSION.RELEASE,
                deviceModel = "${Build.MANUFACTURER} ${Build.MODEL}",
                locale = Locale.getDefault().toLanguageTag(),
            ),
            state = BugReportState(
                connectionState = status.phase.name.lowercase(),
                selectedRouteRemark = status.label?.trim()?.takeIf { it.isNotEmpty() }?.let { BugReportRedaction.scrub(it).take(80) },
                networkType = runCatching { NetworkInfo.networkType() }.getOrDefault("unknown"),
                lastErrorCode = (status.reason ?: status.error)?.let { BugReportRedaction.scrub(it).take(80) },
            ),
            diagnostics = diagnostics,
            logTail = combined,
            auto = true,
            signature = request.signature.take(64),
        )
    }

    companion object {
        private const val TAG = "VeldarioAutoReport"
        private const val PREFS = "veldario_auto_reports"
        private const val KEY_DAY = "day"
        private const val KEY_COUNT = "count"
        private const val KEY_SIG = "sig:"
        /**
         * With PER_DAY at 20, claim refuses any further report once 20 have been recorded for the
         * current UTC day.
         */
        const val PER_DAY = 20
        const val PER_SIGNATURE_MS = 6 * 60 * 60_000L
    }
}
