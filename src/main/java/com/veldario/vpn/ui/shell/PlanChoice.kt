package com.veldario.vpn.ui.shell

import com.veldario.vpn.core.data.VeldarioRepository
import com.veldario.vpn.core.data.LocalAppPreferences
import com.veldario.vpn.core.model.Subscription
import com.veldario.vpn.core.model.VpnProfile
import com.veldario.vpn.core.vpn.VpnConnectPlanner
import com.veldario.vpn.platform.Context

/**
 * Resolves the profiles to choose from for [subscription] through a fresh
 * [VpnConnectPlanner].
 */
internal suspend fun planChoice(
    appContext: Context,
    repository: VeldarioRepository,
    preferences: LocalAppPreferences,
    subscription: Subscription,
    all: List<Subscription>,
    pin: String?,
    account: Set<String>,
): List<VpnProfile> = VpnConnectPlanner(appContext, repository, preferences)
    .planForChoice(subscription, all, pin, account)
