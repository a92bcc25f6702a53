package com.veldario.vpn.desktop

/** Decides whether a launch shortly after an update should resume the connection. */
object ResumeAfterUpdate {
    /** How long after the update mark a launch still counts as the update's relaunch. */
    const val WINDOW_MS: Long = 15 * 60 * 1000L

    /**
     * True only when the update mark is set and lies no more than [WINDOW_MS] before [nowMillis].
     */
    fun shouldResume(
        markedAt: Long,
        nowMillis: Long,
    ): Boolean = markedAt > 0L && (nowMillis - markedAt) in 0..WINDOW_MS
}
