/*
 * Sorts a subscription into one of five lanes with Persian and English labels, based on the
 * category resolved from its name, its CDN flag and its protocol.
 */
package com.veldario.vpn.ui.model

import com.veldario.vpn.core.config.ServerCategoryPolicy
import com.veldario.vpn.core.model.Subscription
import com.veldario.vpn.core.model.VpnProtocol
import com.veldario.vpn.ui.copy.Copy

enum class RouteLane(val label: Copy) {
    Direct(Copy("مسیر مستقیم", "Direct route")),
    Vip(Copy("مسیر ویژه (VIP)", "VIP route")),
    Cloud(Copy("مسیر ابری", "Cloud route")),
    Backup(Copy("مسیر پشتیبان", "Backup route")),
    Other(Copy("مسیر عادی", "Standard route"));

    companion object {
        fun of(subscription: Subscription): RouteLane {
            val category = ServerCategoryPolicy.resolve(subscription.name)
            val categoryId = category.id.lowercase()
            // The first match wins, and the id is lowercased so the checks ignore case: a CDN
            // subscription whose category id contains vip is still Cloud.
            return when {
                subscription.isCdn || category.cdn || "cdn" in categoryId -> Cloud
                "vip" in categoryId -> Vip
                "http" in categoryId -> Backup
                "reality" in categoryId || subscription.protocol == VpnProtocol.VlessReality -> Direct
                else -> Other
            }
        }
    }
}
