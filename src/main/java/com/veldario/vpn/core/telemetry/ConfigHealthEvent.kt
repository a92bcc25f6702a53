/*
 * Models one health measurement for a config as a serializable record, with snake_case keys for
 * several fields. The companion factory fills it from a ConfigIdentity plus event details.
 * routeExtra travels with the object but is transient, so encoding drops it and decoding resets it
 * to an empty string.
 */
package com.veldario.vpn.core.telemetry

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * A health/quality measurement for one config.
 *
 * `reason` is reduced to a [FailureBucket] when built via [of].
 */
@Serializable
data class ConfigHealthEvent(
    @SerialName("schema") val schema: Int = 1,
    @SerialName("config_key") val configKey: String,
    val host: String,
    val port: Int,
    val protocol: String,
    val transport: String,
    val remark: String,
    val event: String,
    val reason: String? = null,
    @SerialName("latency_ms") val latencyMs: Long? = null,
    @SerialName("network_type") val networkType: String? = null,
    @SerialName("app_version") val appVersion: String,
    @SerialName("occurred_at") val occurredAtMillis: Long,
    /**
     * Route context taken from [ConfigIdentity.routeExtra]; not part of the
     * serialized form.
     */
    @Transient val routeExtra: String = "",
) {
    companion object {
        /**
         * Identity fields are copied as they are, and schema keeps its default of 1. A null reason
         * stays null, since FailureBucket.of runs only on a non-null value, while calling the
         * constructor directly keeps a raw reason unreduced.
         */
        fun of(
            identity: ConfigIdentity,
            event: String,
            appVersion: String,
            occurredAtMillis: Long,
            reason: String? = null,
            latencyMs: Long? = null,
            networkType: String? = null,
        ): ConfigHealthEvent = ConfigHealthEvent(
            configKey = identity.configKey,
            host = identity.host,
            port = identity.port,
            protocol = identity.protocol,
            transport = identity.transport,
            remark = identity.remark,
            event = event,
            reason = reason?.let(FailureBucket::of),
            latencyMs = latencyMs,
            networkType = networkType,
            appVersion = appVersion,
            occurredAtMillis = occurredAtMillis,
            routeExtra = identity.routeExtra,
        )
    }
}
