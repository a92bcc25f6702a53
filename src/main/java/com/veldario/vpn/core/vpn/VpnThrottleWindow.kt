package com.veldario.vpn.core.vpn

/**
 * Скользящее окно из последних [capacity] сэмплов с гистерезисом: взвод ставится,
 * когда тротлинговых сэмплов накопилось [tripHigh], и снимается, когда их осталось
 * [clearLow] или меньше.
 */
class VpnThrottleWindow(
    private val capacity: Int,
    private val tripHigh: Int,
    private val clearLow: Int,
) {
    /**
     * Holds at most capacity samples, oldest first.
     */
    private val samples = ArrayDeque<Boolean>()
    private var armed = false

    /**
     * Добавляет сэмпл и возвращает, взведено ли окно.
     */
    fun record(throttled: Boolean): Boolean {
        samples.addLast(throttled)
        while (samples.size > capacity) samples.removeFirst()
        val count = throttledCount()
        // Counts between clearLow and tripHigh keep the current state. With trip 6 and clear 2,
        // the window arms at 6, stays armed at 3 and clears at 2.
        if (!armed && count >= tripHigh) {
            armed = true
        } else if (armed && count <= clearLow) {
            armed = false
        }
        return armed
    }

    /** Взведено ли окно, без добавления сэмпла. */
    fun armed(): Boolean = armed

    fun throttledCount(): Int = samples.count { it }

    fun size(): Int = samples.size

    /**
     * Both must be cleared together, or old samples could re-arm the window at once.
     */
    fun reset() {
        samples.clear()
        armed = false
    }
}
