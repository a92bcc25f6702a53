/*
 * Declares the local settings contract: every setting is read as a Flow and changed only through a
 * suspend write, so screens observe new values by collecting. Some writes cover several flows,
 * such as saveSelectedVpnProfile for both selected ids and saveSiteRules for the mode and both
 * lists. The interface keeps no state; an implementation supplies the storage.
 */
package com.veldario.vpn.core.data

import com.veldario.vpn.core.model.FinalMaskMode
import com.veldario.vpn.core.model.SiteRulesMode

import kotlinx.coroutines.flow.Flow

interface LocalAppPreferences {
    val vpnDisclosureAccepted: Flow<Boolean>
    val notificationPermissionPrimed: Flow<Boolean>
    val appLanguageTag: Flow<String?>
    val themeMode: Flow<String?>
    /** Country codes the user starred. */
    val favoriteCountries: Flow<Set<String>>
    val iranSmartRouting: Flow<Boolean>
    val streamingRankEnabled: Flow<Boolean>
    /**
     * Non-null, unlike the nullable appLanguageTag and themeMode, so collectors always get a
     * String here.
     */
    val quicMode: Flow<String>
    val feedMuxEnabled: Flow<Boolean>
    val excludedApps: Flow<Set<String>>
    val vpnKillSwitchEnabled: Flow<Boolean>
    /** True once routes have been warmed. */
    val routesWarmedOnce: Flow<Boolean>
    val onboardingTutorialSeen: Flow<Boolean>
    val subscriptionAlertNotifiedIds: Flow<Set<String>>
    val broadcastNotifiedIds: Flow<Set<String>>
    val broadcastBaselineSeeded: Flow<Boolean>
    /** Opaque per-install id. */
    val installId: Flow<String>
    val selectedVpnSubscriptionId: Flow<String?>
    val selectedVpnProfileId: Flow<String?>
    val serversManualMode: Flow<Boolean>
    val automaticSwitchEnabled: Flow<Boolean>
    val manualPinnedSubscriptionId: Flow<String?>
    val manualPinnedRouteKey: Flow<String?>
    val adaptiveQuicBufferingEnabled: Flow<Boolean>
    /**
     * Filled by saveStreamingAppProfile and emptied per key by clearStreamingAppProfile, whose
     * parameters are a package name and a subscription id.
     */
    val streamingAppProfiles: Flow<Map<String, String>>
    val mediaPrewarmEnabled: Flow<Boolean>
    val mediaCdnDnsBoost: Flow<Boolean>
    val fakeDnsAntiPoison: Flow<Boolean>
    val finalMaskEnabled: Flow<Boolean>
    /**
     * Nullable even though saveFinalMaskMode accepts only a non-null mode, so collectors must
     * handle null separately from finalMaskEnabled.
     */
    val finalMaskMode: Flow<FinalMaskMode?>
    val finalMaskUnsafeTls: Flow<Boolean>
    /**
     * Written together with pendingInstallVersionCode by savePendingInstall and reset together by
     * clearPendingInstall.
     */
    val pendingInstallApkPath: Flow<String?>
    val pendingInstallVersionCode: Flow<Int?>
    /** Per-site routing mode. */
    val siteRulesMode: Flow<SiteRulesMode?>
    /** Bypass entries. */
    val siteRulesBypassList: Flow<List<String>>
    /** Only entries. */
    val siteRulesOnlyList: Flow<List<String>>
    val siteRulesOffNoticeShown: Flow<Boolean>
    /** Location → last recorded exit IP. */
    val lastExitIps: Flow<Map<String, String>>

    suspend fun acceptVpnDisclosure()
    suspend fun clearVpnDisclosureAcceptance()
    suspend fun markNotificationPermissionPrimed()
    suspend fun saveAppLanguageTag(languageTag: String)
    suspend fun saveThemeMode(themeMode: String)
    /** Add or remove a country code from the favorites set. */
    suspend fun toggleFavoriteCountry(code: String)
    suspend fun saveIranSmartRouting(enabled: Boolean)
    suspend fun saveStreamingRankEnabled(enabled: Boolean)
    suspend fun saveQuicMode(mode: String)
    suspend fun saveFeedMuxEnabled(enabled: Boolean)
    suspend fun saveExcludedApps(packages: Set<String>)
    /**
     * Takes the wanted state as excluded instead of flipping it, unlike toggleFavoriteCountry,
     * which receives only the code.
     */
    suspend fun toggleExcludedApp(packageName: String, excluded: Boolean)
    suspend fun saveVpnKillSwitchEnabled(enabled: Boolean)
    suspend fun markRoutesWarmedOnce()
    suspend fun markOnboardingTutorialSeen()
    /**
     * The live id set is optional and defaults to null, so callers without a current list can
     * still record an id.
     */
    suspend fun markSubscriptionAlertNotified(alertId: String, liveAlertIds: Set<String>? = null)
    suspend fun markBroadcastNotified(notificationId: String, liveFeedIds: Set<String>? = null)
    suspend fun markBroadcastBaselineSeeded()
    /**
     * Returns the id directly, for callers that need it once rather than collecting installId.
     */
    suspend fun ensureInstallId(): String
    suspend fun saveSelectedVpnProfile(subscriptionId: String, profileId: String)
    suspend fun clearSelectedVpnProfile()
    suspend fun saveServersManualMode(enabled: Boolean)
    suspend fun saveAutomaticSwitchEnabled(enabled: Boolean)
    /**
     * routeKey may be null while subscriptionId may not, so a pin can name a subscription without
     * a route.
     */
    suspend fun saveManualPin(subscriptionId: String, routeKey: String?)
    suspend fun clearManualPin()
    suspend fun saveAdaptiveQuicBufferingEnabled(enabled: Boolean)
    suspend fun saveStreamingAppProfile(packageName: String, subscriptionId: String)
    suspend fun clearStreamingAppProfile(packageName: String)
    suspend fun saveMediaPrewarmEnabled(enabled: Boolean)
    suspend fun saveMediaCdnDnsBoost(enabled: Boolean)
    suspend fun saveFakeDnsAntiPoison(enabled: Boolean)
    suspend fun saveFinalMaskEnabled(enabled: Boolean)
    suspend fun saveFinalMaskMode(mode: FinalMaskMode)
    suspend fun saveFinalMaskUnsafeTls(enabled: Boolean)
    suspend fun savePendingInstall(apkPath: String, versionCode: Int)
    suspend fun clearPendingInstall()
    /**
     * Takes the mode and both lists in one call; there is no write for a single list.
     */
    suspend fun saveSiteRules(mode: SiteRulesMode, bypassList: List<String>, onlyList: List<String>)
    suspend fun markSiteRulesOffNoticeShown()
    suspend fun saveLastExitIp(location: String, ip: String)
}
