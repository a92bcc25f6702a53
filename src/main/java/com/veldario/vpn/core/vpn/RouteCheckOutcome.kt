package com.veldario.vpn.core.vpn

/**
 * Result of the independent route-check probe.
 *
 *  - [Passed]: some URL answered with a positive delay, so traffic really goes through.
 *  - [Failed]: no URL answered with a positive delay before the deadline.
 *  - [Unjudged]: the probe could not even run (config could not be built or the
 *             native environment could not be prepared); the verdict is unknown.
 */
sealed interface RouteCheckOutcome {
    // delayMs is the measured delay of the first host that answered; always > 0.
    data class Passed(val delayMs: Long) : RouteCheckOutcome
    /**
     * Failed means the probe ran. Answers of zero or below, native errors and the deadline all end
     * here, unlike Unjudged.
     */
    data object Failed : RouteCheckOutcome
    data object Unjudged : RouteCheckOutcome
}
