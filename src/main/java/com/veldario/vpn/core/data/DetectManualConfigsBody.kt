package com.veldario.vpn.core.data

import com.veldario.vpn.core.network.VeldarioPanelAllowlist
import com.veldario.vpn.core.network.SUBSCRIPTION_ALLOWLIST_REJECT_MESSAGE
import com.veldario.vpn.core.vpn.XrayConfig

/**
 * Returns the configs, usage, announcement and signed flag found at reference; throws on a refused
 * URL, an unsigned answer from an untrusted source, or a body with no supported configs.
 */
internal suspend fun ManualVeldarioRepository.detectManualConfigsBody(reference: String): ManualVeldarioRepository.ManualDetectedConfigs {
    // Won't hand a host the allowlist refuses a request.
    require(VeldarioPanelAllowlist.isFetchableSubscriptionUrl(reference)) { SUBSCRIPTION_ALLOWLIST_REJECT_MESSAGE }
    val fetched = subscriptionFetcher(reference)
    // An unsigned answer is accepted only from an allowed subscription URL whose every hop was listed;
    // otherwise refuse before any config is imported.
    if (!fetched.signed && (!VeldarioPanelAllowlist.isAllowedSubscriptionUrl(reference) || !fetched.allHopsListed)) {
        throw SubscriptionImportException(
            SubscriptionImportErrorReason.UntrustedSource,
            message = "subscription answer is not signed by the panel",
        )
    }
    // A body with no supported Xray URIs throws a body error, so an empty config list is never
    // returned.
    val configs = XrayConfig.supportedXrayUris(fetched.body).takeIf { it.isNotEmpty() } ?: throw subscriptionImportBodyError(fetched.body)
    return ManualVeldarioRepository.ManualDetectedConfigs(
        configs,
        fetched.usage,
        fetched.announcement,
        fetched.signed,
    )
}
