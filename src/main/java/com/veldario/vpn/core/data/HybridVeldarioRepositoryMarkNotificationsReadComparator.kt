package com.veldario.vpn.core.data

import com.veldario.vpn.core.model.VeldarioNotification

class HybridVeldarioRepositoryMarkNotificationsReadComparator<T> : Comparator<Any> {
    /**
     * Arguments are swapped, so newer createdAt sorts first. Elements that are not
     * VeldarioNotification throw.
     */
    override fun compare(a: Any, b: Any): Int = compareValues((b as VeldarioNotification).createdAt, (a as VeldarioNotification).createdAt)
}
