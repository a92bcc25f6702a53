/*
 * Holds a Long id paired with an Int count.
 */
package com.veldario.vpn.core.cache

import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 1)
data class DeliveredCount(
    val id: Long,
    val count: Int,
)
