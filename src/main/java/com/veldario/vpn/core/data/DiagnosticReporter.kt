package com.veldario.vpn.core.data

import com.veldario.vpn.core.cache.AppDiagnosticEntity
import com.veldario.vpn.core.telemetry.AppDiagnosticEvent

/**
 * This is a field-for-field copy that must mirror toEvent. A field added to only one side is lost
 * on a round trip.
 */
internal fun AppDiagnosticEvent.toEntity(): AppDiagnosticEntity = AppDiagnosticEntity(
    schema = schema,
    installId = installId,
    eventType = eventType,
    severity = severity,
    message = message,
    detail = detail,
    connectionPhase = connectionPhase,
    appVersion = appVersion,
    appEnvironment = appEnvironment,
    androidSdk = androidSdk,
    deviceModel = deviceModel,
    networkType = networkType,
    count = count,
    occurredAtMillis = occurredAtMillis,
    lastOccurredAtMillis = lastOccurredAtMillis,
)

/**
 * This is the inverse of toEntity and must keep the same field set.
 */
internal fun AppDiagnosticEntity.toEvent(): AppDiagnosticEvent = AppDiagnosticEvent(
    schema = schema,
    installId = installId,
    eventType = eventType,
    severity = severity,
    message = message,
    detail = detail,
    connectionPhase = connectionPhase,
    appVersion = appVersion,
    appEnvironment = appEnvironment,
    androidSdk = androidSdk,
    deviceModel = deviceModel,
    networkType = networkType,
    count = count,
    occurredAtMillis = occurredAtMillis,
    lastOccurredAtMillis = lastOccurredAtMillis,
)
