package com.veldario.vpn.core.engine

/** A per-core snapshot inside [EngineHello]. */
data class EngineCoreInfo(
    val coreId: String,
    val running: Boolean,
    val tun: Boolean,
    /** Epoch ms when the core started. */
    val startedAtMs: Long,
    /** Whether this event stream started the core. */
    val own: Boolean = true,
)
