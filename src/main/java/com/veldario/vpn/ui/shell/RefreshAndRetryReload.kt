package com.veldario.vpn.ui.shell

import kotlinx.coroutines.CoroutineScope

/**
 * Reloads the catalog right away and returns the reload's result to the
 * caller.
 */
internal suspend fun CoroutineScope.refreshAndRetryReload(model: VeldarioAppViewModel): Boolean =
    model.reloadNow()
