package com.veldario.vpn.core.data

import com.veldario.vpn.core.cache.ConfigHealthEntity
import com.veldario.vpn.core.telemetry.ConfigHealthEvent
import com.veldario.vpn.core.telemetry.RouteKeys

internal fun ConfigHealthEvent.toEntity(): ConfigHealthEntity = ConfigHealthEntity(
    configKey = configKey,
    host = host,
    port = port,
    protocol = protocol,
    transport = RouteKeys.storedTransport(transport, routeExtra),
    remark = remark,
    event = event,
    reason = reason,
    latencyMs = latencyMs,
    networkType = networkType,
    appVersion = appVersion,
    occurredAtMillis = occurredAtMillis,
)

internal fun ConfigHealthEntity.toEvent(): ConfigHealthEvent = ConfigHealthEvent(
    configKey = configKey,
    host = host,
    port = port,
    protocol = protocol,
    transport = RouteKeys.plainTransport(transport),
    remark = remark,
    event = event,
    reason = reason,
    latencyMs = latencyMs,
    networkType = networkType,
    appVersion = appVersion,
    occurredAtMillis = occurredAtMillis,
)
