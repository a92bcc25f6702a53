/*
 * Holds optional download, upload and minimum sustained rates in kbps; EMPTY has none.
 */
package com.veldario.vpn.core.config

data class ThroughputSample(
    val downloadKbps: Long?,
    val uploadKbps: Long?,
    val minSustainedKbps: Long? = null,
) {
    companion object {
        val EMPTY = ThroughputSample(null, null)
    }
}
