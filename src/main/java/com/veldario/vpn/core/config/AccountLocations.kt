package com.veldario.vpn.core.config

import com.veldario.vpn.core.cache.ConfigHealthStat
import com.veldario.vpn.core.model.Subscription
import com.veldario.vpn.core.vpn.VpnConnectPlanner

/**
 * Локация так, как её реально dial'ит аккаунт: первая подписка из
 * rankedSubscriptionIds с приоритетом accountIds. Если цель совпадает с
 * bestSubscriptionId или по ней нет данных — локация возвращается как есть.
 */
fun LocationOption.asDialed(
    accountIds: Set<String>,
    subscriptions: Map<String, Subscription>,
    routeStats: Map<String, ConfigHealthStat>,
    nowMillis: Long = System.currentTimeMillis(),
): LocationOption {
    // No ranked subscription means nothing to redirect, so the location is returned unchanged.
    val target = VpnConnectPlanner.accountRoutesFirst(rankedSubscriptionIds, accountIds).firstOrNull()
        ?: return this
    // Уже dial'ится exactly target — ничего не трогаем.
    if (target == bestSubscriptionId) return this
    val sub = subscriptions[target] ?: return this
    // Rebuilt from this one subscription alone, so latency, availability and grade describe the
    // route actually dialed, not the location's best.
    val own = buildLocationOptions(
        listOf(sub),
        realLatencyBySubscription(listOf(sub), routeStats),
        routeStats,
        nowMillis = nowMillis,
    ).firstOrNull() ?: return this
    return copy(
        bestSubscriptionId = target,
        bestLatencyMs = own.bestLatencyMs,
        available = own.available,
        bestUnverified = own.bestUnverified,
        lastTunVerifiedAt = own.lastTunVerifiedAt,
        // Замеры и грейд берём со stat dial'ящей подписки.
        rankingLatencyMs = own.rankingLatencyMs,
        healthGrade = own.healthGrade,
    )
}

/**
 * Смарт-локация: среди available — лучший healthGrade, при равенстве —
 * min bestLatencyMs (без замера считается 99999). null, если доступных нет.
 */
fun smartLocation(options: List<LocationOption>): LocationOption? =
    options
        .filter { it.available }
        .minByOrNull {
            val health =
                when (it.healthGrade) {
                    LocationHealthGrade.Healthy -> 0
                    LocationHealthGrade.Degraded -> 1
                    LocationHealthGrade.Unknown -> 2
                    LocationHealthGrade.Poor -> 3
                }
            // Grade outweighs latency only while latency stays under 100000 ms. For example,
            // Healthy with no measurement scores 99999 and Degraded at 50 ms scores 100050, so the
            // Healthy option wins.
            health * 100000L + (it.bestLatencyMs ?: 99999L)
        }
