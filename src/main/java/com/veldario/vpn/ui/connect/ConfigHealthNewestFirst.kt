/*
 * Sorts config health entries by occurredAtMillis descending, so the most recent comes first.
 */
package com.veldario.vpn.ui.connect

import com.veldario.vpn.core.cache.ConfigHealthEntity

internal class ConfigHealthNewestFirst : Comparator<ConfigHealthEntity> {
    override fun compare(a: ConfigHealthEntity, b: ConfigHealthEntity): Int =
        b.occurredAtMillis.compareTo(a.occurredAtMillis)
}
