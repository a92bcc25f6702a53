package com.veldario.vpn.core.data

import com.veldario.vpn.core.cache.AppCrashReportEntity
import com.veldario.vpn.core.telemetry.AppCrashReport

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
