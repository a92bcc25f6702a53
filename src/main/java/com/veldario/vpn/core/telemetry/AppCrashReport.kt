/*
 * Builds redacted, size-limited crash reports that can be serialized, either from a caught
 * throwable or from a main-thread stack captured when a watchdog ping went unprocessed. Both
 * factory methods pass every text input through safeText, which redacts, trims and cuts to a
 * per-field limit, and substitute placeholder text when the result is blank. fromThrowable
 * flattens the throwable and its causes through safeStacktrace. No state is shared; all limits are
 * file-level constants.
 */
package com.veldario.vpn.core.telemetry

import com.veldario.vpn.core.network.VeldarioRedactor
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The serial names give snake-case keys; message is the only nullable field, and occurredAtMillis
 * is passed through without any check.
 */
@Serializable
data class AppCrashReport(
    @SerialName("event_type") val eventType: String,
    @SerialName("throwable_class") val throwableClass: String,
    val message: String?,
    val stacktrace: String,
    @SerialName("thread_name") val threadName: String,
    @SerialName("connection_phase") val connectionPhase: String,
    @SerialName("app_version") val appVersion: String,
    @SerialName("app_environment") val appEnvironment: String,
    @SerialName("android_sdk") val androidSdk: Int,
    @SerialName("device_model") val deviceModel: String,
    @SerialName("occurred_at") val occurredAtMillis: Long,
)

/**
 * Each limit counts characters after redaction and trimming, since safeText cuts last.
 */
private const val MAX_EVENT_TYPE_LENGTH = 24

private const val MAX_CLASS_LENGTH = 160

private const val MAX_MESSAGE_LENGTH = 512

private const val MAX_THREAD_LENGTH = 80

private const val MAX_PHASE_LENGTH = 32

private const val MAX_VERSION_LENGTH = 48

private const val MAX_ENV_LENGTH = 24

private const val MAX_DEVICE_LENGTH = 96

private const val MAX_STACK_LINE_LENGTH = 240

private const val MAX_STACK_LENGTH = 8_000

/**
 * This cap applies separately to each throwable in safeStacktrace, so a full four-level chain can
 * list up to 320 frames before the length cap.
 */
private const val MAX_STACK_FRAMES = 80

private const val MAX_CAUSE_DEPTH = 4

object AppCrashReportFactory {
    /**
     * A null message stays null, while an empty or all-space one becomes an empty string, because
     * message has no ifBlank fallback. A negative SDK value becomes 0. For example, an event type
     * of three spaces trims to blank, so "crash" is stored.
     */
    fun fromThrowable(
        eventType: String,
        throwable: Throwable,
        threadName: String,
        connectionPhase: String,
        appVersion: String,
        appEnvironment: String,
        androidSdk: Int,
        deviceModel: String,
        occurredAtMillis: Long,
    ): AppCrashReport =
        AppCrashReport(
            eventType = eventType.safeText(MAX_EVENT_TYPE_LENGTH).ifBlank { "crash" },
            throwableClass = throwable.javaClass.name.safeText(MAX_CLASS_LENGTH).ifBlank { "Throwable" },
            message = throwable.message?.safeText(MAX_MESSAGE_LENGTH),
            stacktrace = throwable.safeStacktrace(),
            threadName = threadName.safeText(MAX_THREAD_LENGTH).ifBlank { "unknown" },
            connectionPhase = connectionPhase.safeText(MAX_PHASE_LENGTH).ifBlank { "unknown" },
            appVersion = appVersion.safeText(MAX_VERSION_LENGTH).ifBlank { "unknown" },
            appEnvironment = appEnvironment.safeText(MAX_ENV_LENGTH).ifBlank { "unknown" },
            androidSdk = androidSdk.coerceAtLeast(0),
            deviceModel = deviceModel.safeText(MAX_DEVICE_LENGTH).ifBlank { "unknown" },
            occurredAtMillis = occurredAtMillis,
        )

    /**
     * The class name and message are fixed text, and blank inputs fall back to "anr" and "main"
     * rather than the defaults of fromThrowable.
     */
    fun fromMainThreadStack(
        eventType: String,
        stackTrace: Array<StackTraceElement>,
        threadName: String,
        connectionPhase: String,
        appVersion: String,
        appEnvironment: String,
        androidSdk: Int,
        deviceModel: String,
        occurredAtMillis: Long,
    ): AppCrashReport {
        // An empty stack array joins to a blank string, so the placeholder text is used instead.
        val stack = stackTrace.take(MAX_STACK_FRAMES)
            .joinToString(separator = "\n") { "at ${it.toString().safeText(MAX_STACK_LINE_LENGTH)}" }
            .ifBlank { "main thread stack unavailable" }
        // Eighty frames of up to 243 characters each, counting the "at " prefix, can pass 8,000
        // characters, so the joined stack is cut again here.
        return AppCrashReport(
            eventType = eventType.safeText(MAX_EVENT_TYPE_LENGTH).ifBlank { "anr" },
            throwableClass = "ApplicationNotResponding",
            message = "Main thread did not process watchdog ping",
            stacktrace = stack.safeText(MAX_STACK_LENGTH),
            threadName = threadName.safeText(MAX_THREAD_LENGTH).ifBlank { "main" },
            connectionPhase = connectionPhase.safeText(MAX_PHASE_LENGTH).ifBlank { "unknown" },
            appVersion = appVersion.safeText(MAX_VERSION_LENGTH).ifBlank { "unknown" },
            appEnvironment = appEnvironment.safeText(MAX_ENV_LENGTH).ifBlank { "unknown" },
            androidSdk = androidSdk.coerceAtLeast(0),
            deviceModel = deviceModel.safeText(MAX_DEVICE_LENGTH).ifBlank { "unknown" },
            occurredAtMillis = occurredAtMillis,
        )
    }
}

/**
 * Output follows the usual JVM dump layout: a header line with class and message, one "at" line
 * per frame, then a "Caused by:" header for each cause.
 */
internal fun Throwable.safeStacktrace(): String {
    val lines = mutableListOf<String>()
    var remaining: Throwable? = this
    var depth = 0
    // At most MAX_CAUSE_DEPTH (4) throwables are written, which also ends the loop if a cause
    // chain refers back to itself.
    while (remaining != null && depth < MAX_CAUSE_DEPTH) {
        val prefix = if (depth == 0) "" else "Caused by: "
        // For example, an IOException with message "timeout" at depth 1 gives "Caused by:
        // java.io.IOException: timeout"; a null message adds no colon.
        val message = remaining.message?.let { ": ${it.safeText(MAX_MESSAGE_LENGTH)}" }.orEmpty()
        lines += "$prefix${remaining.javaClass.name.safeText(MAX_CLASS_LENGTH)}$message"
        // Frames past 80 are dropped with no marker saying how many were left out.
        remaining.stackTrace.take(MAX_STACK_FRAMES).forEach { frame ->
            lines += "at ${frame.toString().safeText(MAX_STACK_LINE_LENGTH)}"
        }
        remaining = remaining.cause
        depth += 1
    }
    // Each throwable can add up to 81 lines of up to 240 characters, so the 8,000-character cap
    // can cut the text; the deepest causes are lost first.
    return lines.joinToString("\n").safeText(MAX_STACK_LENGTH)
}

/**
 * Redaction runs on the whole string before trimming and cutting to maxLength, so a value is never
 * cut short before the redactor has seen all of it.
 */
internal fun String.safeText(maxLength: Int): String = VeldarioRedactor.redact(this)
    .trim()
    .take(maxLength)
