/*
 * Builds the text shown on a support screen. It picks the subscription to report on and labels it
 * in Persian or English. It finds same-country subscriptions that can start. It also assembles a
 * newline-separated diagnostics bundle from the subscription and the VPN snapshot. Free-form
 * bundle values go through supportSafeBundleField, which redacts, trims and caps them. Route host,
 * SNI and path are reported only as presence flags, never as their values.
 */
package com.veldario.vpn.ui.screens

import com.veldario.vpn.brand.AppBrand
import com.veldario.vpn.core.config.CountryResolver
import com.veldario.vpn.core.model.Subscription
import com.veldario.vpn.core.model.SubscriptionStatus
import com.veldario.vpn.core.network.VeldarioRedactor
import com.veldario.vpn.core.vpn.VpnConnectionSnapshot
import com.veldario.vpn.ui.components.serviceNameLabel
import java.time.Instant

/**
 * Limit on characters kept from each redacted field: a 200-character panel status keeps only its
 * first 160.
 */
private const val MAX_SUPPORT_BUNDLE_FIELD_LENGTH = 160

/**
 * Falls back to the first subscription when the id is null or matches nothing, so the result is
 * null only for an empty list.
 */
internal fun supportSelectedSubscription(
    subscriptions: List<Subscription>,
    selectedSubscriptionId: String?,
): Subscription? = subscriptions.firstOrNull { it.id == selectedSubscriptionId } ?: subscriptions.firstOrNull()

internal fun supportServiceChoiceLabel(subscription: Subscription?): String = subscription?.let {
    "سرویس انتخاب شده: ${serviceNameLabel(it)} - ${supportStatusLabel(it.status)}"
} ?: "بدون اشتراک"

internal fun supportServiceChoiceLabel(
    subscription: Subscription?,
    languageTag: String,
): String {
    // Only the exact tag "fa" gets the Persian wording; any other tag, including "fa-IR", gets
    // English.
    if (languageTag == "fa") return supportServiceChoiceLabel(subscription)
    return subscription?.let {
        "Selected service: ${serviceNameLabel(it)} - ${supportStatusLabel(it.status, languageTag)}"
    } ?: "No service"
}

internal fun supportSiblingSubscriptions(
    subscriptions: List<Subscription>,
    selected: Subscription,
): List<Subscription> {
    // The country is resolved from name, region, SNI and host together, and candidates below go
    // through the same resolver inputs, so matches compare like with like.
    val selectedCountry = CountryResolver.resolve(
        selected.name,
        selected.region,
        selected.route?.sni,
        selected.route?.host,
    )
    // A candidate is kept only if canStartVpn accepts it and its resolved country code equals the
    // selected one, so the selected subscription itself can appear in the result.
    return subscriptions.filter { candidate ->
        canStartVpn(candidate) &&
            CountryResolver.resolve(
                candidate.name,
                candidate.region,
                candidate.route?.sni,
                candidate.route?.host,
            ).code == selectedCountry.code
    }
}

internal fun supportSafeBundle(
    selected: Subscription?,
    vpnStatus: VpnConnectionSnapshot,
    languageTag: String,
    capturedAtIso: String = Instant.now().toString(),
    siteRulesLine: String? = null,
): String {
    // Evaluates to false when nothing is selected or when the snapshot's subscription id differs
    // from the selected id.
    val activeMatchesSelected = selected?.id?.let { it == vpnStatus.subscriptionId } ?: false
    // Only the presence of the route's host, SNI and path is exported, while transport and port
    // are written as values.
    val route = selected?.route
    val serviceLabel = selected?.let { serviceNameLabel(it) }
        ?: supportServiceChoiceLabel(null, languageTag)
    // Holds the snapshot's verified-egress value, or null; with null, the egress ip, country and
    // source fields all read "unknown" and device_traffic_proof reads not_measured_in_app.
    val verifiedEgress = vpnStatus.verifiedEgress

    // listOfNotNull drops siteRulesLine when it is null, so the bundle gets no empty line. Missing
    // numbers get fixed defaults: traffic and port become 0, and an unmeasured proxy delay is
    // written as -1.
    return listOfNotNull(
        "${AppBrand.current.nameEn} support bundle",
        "captured_at=${supportSafeBundleField(capturedAtIso)}",
        "language=${supportSafeBundleField(languageTag)}",
        "service=$serviceLabel",
        "subscription_id=${supportSafeBundleField(selected?.id)}",
        "subscription_status=${selected?.status?.name ?: "unknown"}",
        "panel_status=${supportSafeBundleField(selected?.panelStatus)}",
        "health=${selected?.health?.name ?: "unknown"}",
        "expires_at=${supportSafeBundleField(selected?.expiresAt)}",
        "traffic_used_bytes=${selected?.trafficUsedBytes ?: 0L}",
        "traffic_limit_bytes=${selected?.trafficLimitBytes ?: 0L}",
        "last_online_at=${supportSafeBundleField(selected?.lastOnlineAt)}",
        "route_protocol=${selected?.protocol?.name ?: "unknown"}",
        "route_transport=${supportSafeBundleField(route?.transport)}",
        "route_port=${route?.port ?: 0}",
        "route_host_present=${!route?.host.isNullOrBlank()}",
        "route_sni_present=${!route?.sni.isNullOrBlank()}",
        "route_path_present=${!route?.path.isNullOrBlank()}",
        "vpn_service_phase=${vpnStatus.phase.name}",
        "vpn_active_subscription_matches_selected=$activeMatchesSelected",
        "vpn_connected_at=${supportSafeBundleField(vpnStatus.connectedAtMillis?.toString())}",
        "vpn_proxy_delay_ms=${vpnStatus.proxyDelayMillis ?: -1L}",
        "verified_egress_ip=${supportSafeBundleField(verifiedEgress?.ip)}",
        "verified_egress_country=${supportSafeBundleField(verifiedEgress?.countryCode)}",
        "verified_egress_source=${supportSafeBundleField(verifiedEgress?.source)}",
        "dns_leak_check=not_measured_in_app",
        "ipv6_leak_check=not_measured_in_app",
        "device_traffic_proof=${supportDeviceTrafficProof(verifiedEgress?.source)}",
        siteRulesLine,
        supportTunnelProofCaveat(languageTag),
    ).joinToString(separator = "\n")
}

/**
 * Maps the verified-egress source to the label of the check that was actually measured;
 * anything unknown is reported as not measured rather than implying device traffic was proven.
 */
private fun supportDeviceTrafficProof(source: String?): String = when (source) {
    "system_download" -> "system_download_external_ip"
    "xray_outbound" -> "xray_outbound_external_ip"
    "vpn_network" -> "vpn_network_external_ip"
    else -> "not_measured_in_app"
}

/**
 * Localized note for the support team on how the bundle's egress proof was recorded.
 */
internal fun supportTunnelProofCaveat(languageTag: String): String = languageAwareText(
    languageTag,
    fa = "یادداشت: در ویندوز درخواست‌های خود برنامه هم وقتی تونل برقرار است از آن عبور می‌کنند؛ اثبات خروجی از همین درخواست ثبت می‌شود.",
    en = "Note: on Windows the app's own requests also ride the tunnel while it is up; the egress proof is recorded from that request.",
)

/**
 * Because this when is exhaustive, a new SubscriptionStatus needs a branch here and in the English
 * mapping below.
 */
private fun supportStatusLabel(status: SubscriptionStatus): String = when (status) {
    SubscriptionStatus.Active -> "فعال"
    SubscriptionStatus.Limited -> "نزدیک محدودیت"
    SubscriptionStatus.Expired -> "منقضی"
    SubscriptionStatus.Disabled -> "غیرفعال"
    SubscriptionStatus.PanelMissing -> "نیازمند بررسی"
}

private fun supportStatusLabel(
    status: SubscriptionStatus,
    languageTag: String,
): String {
    // Uses the same exact "fa" test as supportServiceChoiceLabel, so both labels in a line share
    // one language.
    if (languageTag == "fa") return supportStatusLabel(status)
    return when (status) {
        SubscriptionStatus.Active -> "Active"
        SubscriptionStatus.Limited -> "Near limit"
        SubscriptionStatus.Expired -> "Expired"
        SubscriptionStatus.Disabled -> "Disabled"
        SubscriptionStatus.PanelMissing -> "Needs review"
    }
}

/**
 * Null becomes empty, is trimmed, redacted, then truncated; a blank result reads "unknown",
 * including a value redacted down to nothing.
 */
private fun supportSafeBundleField(value: String?): String {
    val redacted = VeldarioRedactor.redact(value.orEmpty().trim())
        .take(MAX_SUPPORT_BUNDLE_FIELD_LENGTH)
    return redacted.ifBlank { "unknown" }
}
