package com.veldario.vpn.ui.account

import androidx.compose.runtime.snapshotFlow
import com.veldario.vpn.core.model.DashboardState
import com.veldario.vpn.ui.shell.VeldarioAppViewModel
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first

/**
 * Suspends until [model]'s [VeldarioAppViewModel.dashboard] is different
 * from [before], then returns that new [DashboardState]. Backed by
 * [snapshotFlow].
 */
internal suspend fun awaitCardRemovalApplied(model: VeldarioAppViewModel, before: DashboardState): DashboardState =
    snapshotFlow { model.dashboard }.filterNotNull().first { isCardRemovalApplied(before, it) }
