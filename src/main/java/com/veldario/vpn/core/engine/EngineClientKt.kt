@file:JvmName("EngineClientKt")

package com.veldario.vpn.core.engine

import com.veldario.vpn.brand.WindowsIdentity

/** The engine's service name. */
val ENGINE_SERVICE_NAME: String get() = WindowsIdentity.current.engineService

/** Opt-in TLS escape hatch: only honoured when [allowed] and the property is "true". */
fun trustAnyServerRequested(
    allowed: Boolean = false,
    property: String? = System.getProperty("veldario.engine.trustAnyServer"),
): Boolean = allowed && property == "true"
