/*
 * Room data-access methods for the dashboard_cache table; each method selects by cache_key, which
 * defaults to the customer dashboard key.
 */
package com.veldario.vpn.core.cache

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface DashboardCacheDao {
    /**
     * LIMIT 1 yields at most one row, and Room returns null when no row has the given key.
     */
    @Query("SELECT * FROM dashboard_cache WHERE cache_key = :cacheKey LIMIT 1")
    suspend fun dashboard(cacheKey: String = DashboardCache.CUSTOMER_DASHBOARD_KEY): CachedDashboardEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entity: CachedDashboardEntity)

    @Query("DELETE FROM dashboard_cache WHERE cache_key = :cacheKey")
    suspend fun delete(cacheKey: String = DashboardCache.CUSTOMER_DASHBOARD_KEY)
}
