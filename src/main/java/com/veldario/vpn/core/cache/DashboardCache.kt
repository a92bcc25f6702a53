/*
 * Declares suspend operations to read, write and clear a cached DashboardState, where read's
 * result may be null.
 */
package com.veldario.vpn.core.cache

import com.veldario.vpn.core.model.DashboardState

interface DashboardCache {
    suspend fun read(): DashboardState?
    suspend fun write(state: DashboardState)
    suspend fun clear()

    companion object {
        const val CUSTOMER_DASHBOARD_KEY = "customer-dashboard"
    }
}
