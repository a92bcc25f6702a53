package com.veldario.vpn.ui.account

import com.veldario.vpn.ui.shell.VeldarioAppViewModel

/**
 * For every key in [pending]: drop the keys still listed in [known] from
 * storage, ignoring failures, always un-pend the key, then reload the models.
 */
internal suspend fun removePendingSubscriptions(
    pending: List<String>,
    model: VeldarioAppViewModel,
    known: Set<String>,
    area: AccountAreaState,
) {
    pending.forEach { key ->
        if (key in known) runCatching { model.repository.deleteSubscriptionGroup(key) }
        // Runs even after a failed or skipped delete, so no key stays pending.
        PendingRemovals.remove(key)
        area.removing.remove(key)
    }
    // Reloads once, even for an empty list.
    model.reload()
}
