package com.veldario.vpn.core.vpn

/**
 * Чистая математика обнаружения тротлинга. Отдельный объект, без Android.
 */
object VpnThrottleGate {

    /**
     * Текущая скорость упала ниже [ratioPercent] процентов от пика. При пике ниже
     * [minPeakKbps] всегда false.
     */
    fun belowRatio(
        currentKbps: Long,
        peakKbps: Long,
        ratioPercent: Int,
        minPeakKbps: Long,
    ): Boolean {
        // With a low peak, an idle link is never reported as throttled.
        if (peakKbps < minPeakKbps) return false
        // Integer division truncates: a peak of 1000 at 30% gives 300, so 299 returns true and 300
        // returns false.
        val floor = peakKbps * ratioPercent / 100
        return currentKbps < floor
    }

    /**
     * Канал в активном использовании: был прирост вверх или подозревается зависание.
     */
    fun activeUse(upProgressed: Boolean, suspectedStall: Boolean): Boolean =
        upProgressed || suspectedStall

    /**
     * Зависание свежее: оно подозревается, и с последних данных вниз прошло от 1 до
     * [recentActivityTicks] тиков.
     */
    fun recentStall(
        suspectedStall: Boolean,
        ticksSinceDownlink: Int,
        recentActivityTicks: Int,
    ): Boolean = suspectedStall && ticksSinceDownlink in 1..recentActivityTicks
}
