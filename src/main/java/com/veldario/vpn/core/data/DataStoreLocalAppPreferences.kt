/*
 * Implements LocalAppPreferences on one Preferences DataStore. Each Flow property wraps the
 * store's data in its own error handler and a per-setting mapping flow that picks and converts one
 * key, so a collector gets the current value and then each later change. Each setter first
 * normalizes its input, mostly by trimming, returns without writing when the result is blank or
 * unsupported, and otherwise runs one helper inside dataStore.edit, which reads and rewrites the
 * whole Preferences as a single atomic step. Stored values are read back only under the exact key
 * names kept in the companion.
 */
package com.veldario.vpn.core.data

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey

import com.veldario.vpn.core.model.FinalMaskMode
import com.veldario.vpn.core.model.SiteRulesMode
import com.veldario.vpn.platform.Context

import java.util.Locale

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.filterNotNull

/**
 * [LocalAppPreferences] stored in the "veldario_app_preferences" Preferences DataStore. Each Flow
 * reads one key through its own mapping flow and I/O-error fallback; each write is one edit.
 */
class DataStoreLocalAppPreferences(
    context: Context,
) : LocalAppPreferences {
    /**
     * Resolved on the application context, so the store is reached the same way whichever Context
     * the caller passes in.
     */
    private val dataStore = context.applicationContext.veldarioAppPreferencesDataStore

    /**
     * catch handles only exceptions from dataStore.data upstream of it; an exception from the
     * mapping flow wrapped around this result is not caught here. The handler runs with the
     * collector as receiver, so it can emit fallback Preferences or rethrow.
     */
    private fun data(onError: suspend FlowCollector<Preferences>.(Throwable) -> Unit): Flow<Preferences> =
        dataStore.data.catch { onError(it) }

    /**
     * Each property is created once with the instance and is a Flow, so each collector receives
     * its own stream of values from the store.
     */
    override val vpnDisclosureAccepted: Flow<Boolean> =
        VpnDisclosureAcceptedFlow(data { vpnDisclosureAcceptedOnError(it) })
    override val notificationPermissionPrimed: Flow<Boolean> =
        NotificationPermissionPrimedFlow(data { notificationPermissionPrimedCatch(it) })
    override val appLanguageTag: Flow<String?> = AppLanguageTagFlow(data { appLanguageTagCatch(it) })
    override val themeMode: Flow<String?> = ThemeModeFlow(data { themeModeOnError(it) })
    override val favoriteCountries: Flow<Set<String>> = FavoriteCountriesFlow(data { favoriteCountriesCatch(it) })
    override val iranSmartRouting: Flow<Boolean> = IranSmartRoutingFlow(data { catchIranSmartRouting(it) })
    override val streamingRankEnabled: Flow<Boolean> =
        StreamingRankEnabledFlow(data { streamingRankEnabledOnError(it) })
    override val quicMode: Flow<String> = QuicModeFlow(data { quicModeCatch(it) })
    override val feedMuxEnabled: Flow<Boolean> = FeedMuxFlow(data { feedMuxEnabledCatch(it) })
    override val excludedApps: Flow<Set<String>> = ExcludedVpnAppsFlow(data { excludedAppsCatch(it) })
    override val vpnKillSwitchEnabled: Flow<Boolean> = VpnKillSwitchFlow(data { vpnKillSwitchEnabledOnError(it) })
    override val routesWarmedOnce: Flow<Boolean> = RoutesWarmedOnceFlow(data { routesWarmedOnceCatch(it) })
    override val onboardingTutorialSeen: Flow<Boolean> =
        OnboardingTutorialSeenFlow(data { onboardingTutorialSeenCatch(it) })
    override val subscriptionAlertNotifiedIds: Flow<Set<String>> =
        SubscriptionAlertNotifiedIdsFlow(data { subscriptionAlertNotifiedIdsOnError(it) })
    override val broadcastNotifiedIds: Flow<Set<String>> =
        BroadcastNotifiedIdsFlow(data { broadcastNotifiedIdsCatch(it) })
    override val broadcastBaselineSeeded: Flow<Boolean> =
        BroadcastBaselineSeededFlow(data { broadcastBaselineSeededCatch(it) })
    // Emits once an id has been stored (see ensureInstallId).
    override val installId: Flow<String> = InstallIdFlow(data { catchInstallId(it) }).filterNotNull()
    override val selectedVpnSubscriptionId: Flow<String?> =
        SelectedVpnSubscriptionIdFlow(data { selectedVpnSubscriptionIdCatch(it) })
    override val selectedVpnProfileId: Flow<String?> =
        SelectedVpnProfileIdFlow(data { selectedVpnProfileIdCatch(it) })
    override val serversManualMode: Flow<Boolean> = ServersManualModeFlow(data { serversManualModeCatch(it) })
    override val automaticSwitchEnabled: Flow<Boolean> =
        AutomaticSwitchEnabledFlow(data { automaticSwitchEnabledCatch(it) })
    override val manualPinnedSubscriptionId: Flow<String?> =
        ManualPinnedSubscriptionIdFlow(data { catchManualPinnedSubscriptionId(it) })
    override val manualPinnedRouteKey: Flow<String?> = ManualPinnedRouteFlow(data { catchManualPinnedRouteKey(it) })
    override val adaptiveQuicBufferingEnabled: Flow<Boolean> =
        AdaptiveQuicBufferingFlow(data { adaptiveQuicBufferingEnabledCatch(it) })
    override val streamingAppProfiles: Flow<Map<String, String>> =
        StreamingAppProfilesFlow(data { streamingAppProfilesOnError(it) })
    override val mediaPrewarmEnabled: Flow<Boolean> = MediaPrewarmEnabledFlow(data { mediaPrewarmEnabledCatch(it) })
    override val mediaCdnDnsBoost: Flow<Boolean> = MediaCdnDnsBoostFlow(data { mediaCdnDnsBoostCatch(it) })
    override val fakeDnsAntiPoison: Flow<Boolean> = FakeDnsAntiPoisonFlow(data { fakeDnsAntiPoisonCatch(it) })
    override val finalMaskEnabled: Flow<Boolean> = FinalMaskEnabledFlow(data { finalMaskEnabledCatch(it) })
    override val finalMaskMode: Flow<FinalMaskMode?> = FinalMaskModeFlow(data { catchFinalMaskMode(it) })
    override val finalMaskUnsafeTls: Flow<Boolean> =
        FinalMaskUnsafeTlsFlow(data { catchFinalMaskUnsafeTls(it) })
    override val pendingInstallApkPath: Flow<String?> =
        PendingInstallApkPathFlow(data { pendingInstallApkPathCatch(it) })
    override val pendingInstallVersionCode: Flow<Int?> =
        PendingInstallVersionCodeFlow(data { pendingInstallVersionCodeCatch(it) })
    override val siteRulesMode: Flow<SiteRulesMode?> = SiteRulesModeFlow(data { siteRulesModeCatch(it) })
    override val siteRulesBypassList: Flow<List<String>> = SiteRulesBypassFlow(data { siteRulesBypassListCatch(it) })
    override val siteRulesOnlyList: Flow<List<String>> = SiteRulesOnlyFlow(data { siteRulesOnlyListCatch(it) })
    override val siteRulesOffNoticeShown: Flow<Boolean> =
        SiteRulesOffNoticeFlow(data { siteRulesOffNoticeShownCatch(it) })
    override val lastExitIps: Flow<Map<String, String>> = LastExitIpsFlow(data { catchLastExitIps(it) })

    /**
     * edit suspends until the change is written; if the helper or the write throws, edit rethrows
     * and the stored values stay as they were.
     */
    override suspend fun acceptVpnDisclosure() {
        dataStore.edit { acceptVpnDisclosureEdit(it) }
    }

    override suspend fun clearVpnDisclosureAcceptance() {
        dataStore.edit { clearVpnDisclosureAcceptance(it) }
    }

    override suspend fun markNotificationPermissionPrimed() {
        dataStore.edit { it.markNotificationPermissionPrimed() }
    }

    override suspend fun saveAppLanguageTag(languageTag: String) {
        // An unsupported tag returns before the edit, so the stored language is kept and no error
        // is raised.
        val normalized = normalizeSupportedLanguageTag(languageTag) ?: return
        dataStore.edit { it.saveAppLanguageTag(normalized) }
    }

    override suspend fun saveThemeMode(themeMode: String) {
        // As with the language tag, an unsupported mode leaves the stored one unchanged;
        // saveQuicMode below does the same.
        val normalized = normalizeSupportedThemeMode(themeMode) ?: return
        dataStore.edit { saveThemeMode(it, normalized) }
    }

    override suspend fun toggleFavoriteCountry(code: String) {
        // " ir " becomes "IR"; Locale.ROOT keeps the upper-casing the same under every device
        // locale, and a blank code writes nothing.
        val normalized = code.trim().uppercase(Locale.ROOT).takeIf { it.isNotEmpty() } ?: return
        dataStore.edit { it.toggleFavoriteCountry(normalized) }
    }

    override suspend fun saveIranSmartRouting(enabled: Boolean) {
        dataStore.edit { it.saveIranSmartRouting(enabled) }
    }

    override suspend fun saveStreamingRankEnabled(enabled: Boolean) {
        dataStore.edit { saveStreamingRankEnabled(it, enabled) }
    }

    override suspend fun saveQuicMode(mode: String) {
        val normalized = normalizeSupportedQuicMode(mode) ?: return
        dataStore.edit { saveQuicMode(it, normalized) }
    }

    override suspend fun saveFeedMuxEnabled(enabled: Boolean) {
        dataStore.edit { it.saveFeedMuxEnabled(enabled) }
    }

    override suspend fun saveExcludedApps(packages: Set<String>) {
        // {" a ", "a", " "} becomes {"a"}; an empty result is still written, since nothing here
        // returns early.
        val normalized = packages.mapNotNull { it.trim().takeIf(String::isNotEmpty) }.toSet()
        dataStore.edit { it.saveExcludedApps(normalized) }
    }

    override suspend fun toggleExcludedApp(packageName: String, excluded: Boolean) {
        // The blank check runs before the edit, so a blank package name changes nothing.
        val normalized = packageName.trim().takeIf { it.isNotEmpty() } ?: return
        dataStore.edit { it.toggleExcludedApp(excluded, normalized) }
    }

    override suspend fun saveVpnKillSwitchEnabled(enabled: Boolean) {
        dataStore.edit { saveVpnKillSwitchEnabled(enabled, it) }
    }

    override suspend fun markRoutesWarmedOnce() {
        dataStore.edit { it.markRoutesWarmedOnce() }
    }

    override suspend fun markOnboardingTutorialSeen() {
        dataStore.edit { it.markOnboardingTutorialSeen() }
    }

    override suspend fun markSubscriptionAlertNotified(alertId: String, liveAlertIds: Set<String>?) {
        // Blank ids are dropped before the edit; liveAlertIds is passed on as given, null
        // included.
        val normalized = alertId.trim().takeIf { it.isNotEmpty() } ?: return
        dataStore.edit { it.markSubscriptionAlertNotified(liveAlertIds, normalized) }
    }

    override suspend fun markBroadcastNotified(notificationId: String, liveFeedIds: Set<String>?) {
        val normalized = notificationId.trim().takeIf { it.isNotEmpty() } ?: return
        dataStore.edit { it.markBroadcastNotified(liveFeedIds, normalized) }
    }

    override suspend fun markBroadcastBaselineSeeded() {
        dataStore.edit { it.seedBroadcastBaseline() }
    }

    override suspend fun ensureInstallId(): String {
        var id = ""
        // The block assigns id from the helper, and edit returns only after that block has run and
        // the change is stored, so the value returned is the one the helper produced; if edit
        // throws, this method throws too.
        dataStore.edit { id = ensureInstallId(it) }
        return id
    }

    override suspend fun saveSelectedVpnProfile(subscriptionId: String, profileId: String) {
        // Both ids must be non-blank: " " as either one returns before the edit and keeps the
        // previous selection.
        val normalizedSubscriptionId = subscriptionId.trim().takeIf { it.isNotEmpty() } ?: return
        val normalizedProfileId = profileId.trim().takeIf { it.isNotEmpty() } ?: return
        dataStore.edit { saveSelectedVpnProfile(it, normalizedSubscriptionId, normalizedProfileId) }
    }

    override suspend fun clearSelectedVpnProfile() {
        dataStore.edit { clearSelectedVpnProfileEdit(it) }
    }

    override suspend fun saveServersManualMode(enabled: Boolean) {
        dataStore.edit { saveServersManualMode(it, enabled) }
    }

    override suspend fun saveAutomaticSwitchEnabled(enabled: Boolean) {
        dataStore.edit { it.saveAutomaticSwitchEnabled(enabled) }
    }

    override suspend fun saveManualPin(subscriptionId: String, routeKey: String?) {
        val normalizedId = subscriptionId.trim().takeIf { it.isNotEmpty() } ?: return
        // A blank route key is saved as null, while a blank subscription id skips the whole write:
        // saveManualPin("s1", " ") pins "s1" with no route key.
        val normalizedKey = routeKey?.trim()?.takeIf { it.isNotEmpty() }
        dataStore.edit { it.saveManualPin(normalizedId, normalizedKey) }
    }

    override suspend fun clearManualPin() {
        dataStore.edit { clearManualPinEdit(it) }
    }

    override suspend fun saveAdaptiveQuicBufferingEnabled(enabled: Boolean) {
        dataStore.edit { it.saveAdaptiveQuicBufferingEnabled(enabled) }
    }

    override suspend fun saveStreamingAppProfile(packageName: String, subscriptionId: String) {
        // Both values are only trimmed here, with no blank check before the edit.
        dataStore.edit { saveStreamingAppProfile(it, packageName.trim(), subscriptionId.trim()) }
    }

    override suspend fun clearStreamingAppProfile(packageName: String) {
        dataStore.edit { clearStreamingAppProfile(it, packageName.trim()) }
    }

    override suspend fun saveMediaPrewarmEnabled(enabled: Boolean) {
        dataStore.edit { saveMediaPrewarmEnabled(it, enabled) }
    }

    override suspend fun saveMediaCdnDnsBoost(enabled: Boolean) {
        dataStore.edit { it.saveMediaCdnDnsBoost(enabled) }
    }

    override suspend fun saveFakeDnsAntiPoison(enabled: Boolean) {
        dataStore.edit { it.saveFakeDnsAntiPoison(enabled) }
    }

    override suspend fun saveFinalMaskEnabled(enabled: Boolean) {
        dataStore.edit { it.saveFinalMaskEnabled(enabled) }
    }

    override suspend fun saveFinalMaskMode(mode: FinalMaskMode) {
        dataStore.edit { it.saveFinalMaskMode(mode) }
    }

    override suspend fun saveFinalMaskUnsafeTls(enabled: Boolean) {
        dataStore.edit { it.saveFinalMaskUnsafeTls(enabled) }
    }

    override suspend fun savePendingInstall(apkPath: String, versionCode: Int) {
        // Only the path is checked; versionCode is stored as given.
        val normalized = apkPath.trim().takeIf { it.isNotEmpty() } ?: return
        dataStore.edit { savePendingInstall(it, normalized, versionCode) }
    }

    override suspend fun clearPendingInstall() {
        dataStore.edit { clearPendingInstallEdit(it) }
    }

    override suspend fun saveSiteRules(mode: SiteRulesMode, bypassList: List<String>, onlyList: List<String>) {
        // Both lists are encoded before the edit, and the mode and both lists go into one edit, so
        // a reader sees either all old values or all new ones.
        val bypass = encodeSiteRulesList(bypassList)
        val only = encodeSiteRulesList(onlyList)
        dataStore.edit { saveSiteRules(it, bypass, only, mode) }
    }

    override suspend fun markSiteRulesOffNoticeShown() {
        dataStore.edit { it.markSiteRulesOffNoticeShown() }
    }

    override suspend fun saveLastExitIp(location: String, ip: String) {
        // location and ip reach the helper unchanged, without trimming or a blank check.
        dataStore.edit { it.saveLastExitIp(location, ip) }
    }

    /**
     * Preferences keys are compared by name alone, so two keys of different types sharing one name
     * would overwrite each other's value.
     */
    companion object {
        // Changing a key name leaves the value stored under the old name unread.
        val VPN_DISCLOSURE_ACCEPTED = booleanPreferencesKey("vpn_disclosure_accepted")
        val NOTIFICATION_PERMISSION_PRIMED = booleanPreferencesKey("notification_permission_primed")
        val APP_LANGUAGE_TAG = stringPreferencesKey("app_language_tag")
        val THEME_MODE = stringPreferencesKey("theme_mode")
        val FAVORITE_COUNTRIES = stringSetPreferencesKey("favorite_countries")
        val IRAN_SMART_ROUTING = booleanPreferencesKey("iran_smart_routing")
        val STREAMING_RANK_ENABLED = booleanPreferencesKey("streaming_rank_enabled")
        val QUIC_MODE = stringPreferencesKey("quic_mode")
        val FEED_MUX_ENABLED = booleanPreferencesKey("feed_mux_enabled")
        val EXCLUDED_VPN_APPS = stringSetPreferencesKey("excluded_vpn_apps")
        val VPN_KILL_SWITCH = booleanPreferencesKey("vpn_kill_switch")
        val ROUTES_WARMED_ONCE = booleanPreferencesKey("routes_warmed_once")
        val ONBOARDING_TUTORIAL_SEEN = booleanPreferencesKey("onboarding_tutorial_seen")
        val SUBSCRIPTION_ALERT_NOTIFIED_IDS = stringSetPreferencesKey("subscription_alert_notified_ids")
        val BROADCAST_NOTIFIED_IDS = stringSetPreferencesKey("broadcast_notified_ids")
        val BROADCAST_BASELINE_SEEDED = booleanPreferencesKey("broadcast_baseline_seeded")
        val INSTALL_ID = stringPreferencesKey("install_id")
        val SELECTED_VPN_SUBSCRIPTION_ID = stringPreferencesKey("selected_vpn_subscription_id")
        val SELECTED_VPN_PROFILE_ID = stringPreferencesKey("selected_vpn_profile_id")
        val SERVERS_MANUAL_MODE = booleanPreferencesKey("servers_manual_mode")
        val AUTOMATIC_SWITCH_ENABLED = booleanPreferencesKey("automatic_switch_enabled")
        val MANUAL_PINNED_SUBSCRIPTION_ID = stringPreferencesKey("manual_pinned_subscription_id")
        val MANUAL_PINNED_ROUTE_KEY = stringPreferencesKey("manual_pinned_route_key")
        val ADAPTIVE_QUIC_BUFFERING = booleanPreferencesKey("adaptive_quic_buffering")
        val STREAMING_APP_PROFILES = stringSetPreferencesKey("streaming_app_profiles")
        val MEDIA_PREWARM_ENABLED = booleanPreferencesKey("media_prewarm_enabled")
        val MEDIA_CDN_DNS_BOOST = booleanPreferencesKey("media_cdn_dns_boost")
        val FAKE_DNS_ANTI_POISON = booleanPreferencesKey("fake_dns_anti_poison")
        val FINALMASK_ENABLED = booleanPreferencesKey("finalmask_enabled")
        val FINALMASK_MODE = stringPreferencesKey("finalmask_mode")
        val FINALMASK_UNSAFE_TLS = booleanPreferencesKey("finalmask_unsafe_tls")
        val PENDING_INSTALL_APK_PATH = stringPreferencesKey("pending_install_apk_path")
        val PENDING_INSTALL_VERSION_CODE = intPreferencesKey("pending_install_version_code")
        val SITE_RULES_MODE = stringPreferencesKey("site_rules_mode")
        /**
         * Kept as one string, not a string set; saveSiteRules receives the lists already passed
         * through encodeSiteRulesList.
         */
        val SITE_RULES_BYPASS = stringPreferencesKey("site_rules_bypass")
        val SITE_RULES_ONLY = stringPreferencesKey("site_rules_only")
        val SITE_RULES_OFF_NOTICE = booleanPreferencesKey("site_rules_off_notice")
        val LAST_EXIT_IPS = stringPreferencesKey("last_exit_ips")
    }
}
