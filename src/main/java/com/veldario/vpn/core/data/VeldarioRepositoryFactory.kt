/*
 * Builds the production repository: a HybridVeldarioRepository that combines a manual-subscription
 * repository with a remote one, a Room broadcast cache and a DataStore-backed notification local
 * state. One session store is shared, because the API client gets sessionStore::token as a
 * function reference and the remote repository gets the same instance.
 */
package com.veldario.vpn.core.data

import com.veldario.vpn.core.cache.VeldarioDatabase
import com.veldario.vpn.core.cache.RoomBroadcastNotificationCache
import com.veldario.vpn.core.cache.RoomDashboardCache
import com.veldario.vpn.core.network.VeldarioApiClient
import com.veldario.vpn.platform.Context

object VeldarioRepositoryFactory {
    fun create(context: Context): VeldarioRepository {
        val appContext = context.applicationContext
        val sessionStore = SecureSessionStore(appContext)
        // One database instance supplies both the dashboard cache DAO and the broadcast
        // notification DAO.
        val database = VeldarioDatabase.getInstance(appContext)
        val remoteRepository = RemoteVeldarioRepository(
            api = VeldarioApiClient(sessionStore::token),
            sessionStore = sessionStore,
            dashboardCache = database.dashboardCacheDao().let(::RoomDashboardCache),
        )
        return HybridVeldarioRepository(
            manual = ManualVeldarioRepository(
                manualStore = BackgroundManualSubscriptionStore(
                    SecureManualSubscriptionStore(context.applicationContext),
                ),
            ),
            remote = remoteRepository,
            broadcastCache = database.broadcastNotificationDao().let(::RoomBroadcastNotificationCache),
            localState = DataStoreNotificationLocalState(appContext),
        )
    }
}
