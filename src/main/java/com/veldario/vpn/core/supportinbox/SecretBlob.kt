package com.veldario.vpn.core.supportinbox

/**
 * Persistence seam for a single secret value, so tests can inject an in-memory implementation.
 */
interface SecretBlob {
    /** The stored value, or null when nothing is available. */
    fun read(): String?

    /** Durably store the value. */
    fun write(value: String)
}
