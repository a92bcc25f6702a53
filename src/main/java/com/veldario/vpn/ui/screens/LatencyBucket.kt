/*
 * Names four latency categories, one of them for a missing measurement.
 */
package com.veldario.vpn.ui.screens

enum class LatencyBucket { Unmeasured, Fast, Mid, Slow }
