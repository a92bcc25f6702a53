/*
 * Maps a raw status string to a ThreadStatus, ignoring surrounding spaces and case; null or
 * unknown values become Open.
 */
package com.veldario.vpn.core.supportinbox

enum class ThreadStatus(val wire: String) {
    Open("open"),
    Answered("answered"),
    Closed("closed");

    companion object {
        fun of(raw: String?): ThreadStatus {
            val value = raw?.trim()?.lowercase()
            return entries.firstOrNull { it.wire == value } ?: Open
        }
    }
}
