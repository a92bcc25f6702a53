package com.veldario.vpn.core.engine

import kotlinx.serialization.json.JsonObject

/** A named message from the engine with its JSON payload. */
data class EngineEvent(val name: String, val data: JsonObject)
