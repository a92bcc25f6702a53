package com.veldario.vpn.core.engine

/** The engine's `hello` payload: versions, protocol, cores and kill-switch hold state. */
data class EngineHello(
    val engineVersion: String,
    val xrayVersion: String,
    val protocol: Int,
    val cores: List<EngineCoreInfo>,
    val killSwitchHold: Boolean,
)
