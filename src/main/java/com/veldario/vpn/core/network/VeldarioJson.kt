package com.veldario.vpn.core.network

import kotlinx.serialization.json.Json

/**
 * The API client's JSON: unknown response fields are skipped rather than failing decoding, null
 * properties are left out of encoded bodies, and request defaults (such as `"force": false`) are
 * sent.
 */
val VeldarioJson: Json = Json {
    ignoreUnknownKeys = true
    explicitNulls = false
    encodeDefaults = true
}
