/*
 * Sorts notifications newest first by swapping arguments on createdAt; any
 * non-VeldarioNotification element fails the cast.
 */
package com.veldario.vpn.core.data

import com.veldario.vpn.core.model.VeldarioNotification

class HybridVeldarioRepositoryMergeBroadcastNotificationsComparator<T> : Comparator<Any> {
    override fun compare(a: Any, b: Any): Int = compareValues((b as VeldarioNotification).createdAt, (a as VeldarioNotification).createdAt)
}
