/*
 * Keeps VPN services from subscription links or pasted configs in a local store and serves them
 * through the repository interface, with no backend account. Service calls first run
 * ensureServicesLoaded, which builds the in-memory services map once from manualStore; each change
 * to that map is then written back whole by persistServices. Imports and refreshes fetch a source
 * through subscriptionFetcher, keep only runnable Xray URIs, and turn each one into a
 * ManualService via manualService, grouped by source URL. previewImport caches its fetch in
 * pendingPreview so that a following importSubscription of the same source can skip a second
 * fetch. Account, payment and support calls throw because they need a backend session.
 */
package com.veldario.vpn.core.data

import com.veldario.vpn.core.config.ServerCategoryPolicy
import com.veldario.vpn.core.model.AppAd
import com.veldario.vpn.core.model.DashboardState
import com.veldario.vpn.core.model.VeldarioNotification
import com.veldario.vpn.core.model.VeldarioUser
import com.veldario.vpn.core.model.ImportPreview
import com.veldario.vpn.core.model.InvoiceCreationResult
import com.veldario.vpn.core.model.Payment
import com.veldario.vpn.core.model.PaymentInstructions
import com.veldario.vpn.core.model.ReceiptAttachment
import com.veldario.vpn.core.model.ReferralSummary
import com.veldario.vpn.core.model.ServiceActionResult
import com.veldario.vpn.core.model.ServiceHealth
import com.veldario.vpn.core.model.Subscription
import com.veldario.vpn.core.model.SubscriptionStatus
import com.veldario.vpn.core.model.SupportDraft
import com.veldario.vpn.core.model.SupportReplyResult
import com.veldario.vpn.core.model.SupportTicket
import com.veldario.vpn.core.model.VpnProfile
import com.veldario.vpn.core.network.VeldarioPanelAllowlist
import com.veldario.vpn.core.network.VeldarioRedactor
import com.veldario.vpn.core.network.normalizeNotificationReadStateIds
import com.veldario.vpn.core.network.normalizeServiceImportReference
import com.veldario.vpn.core.network.serviceImportConfigRowsForSubmit
import com.veldario.vpn.core.security.MobileAuthInputShape
import com.veldario.vpn.core.security.MobileAuthTokenShape
import com.veldario.vpn.core.vpn.XrayConfig
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Both dependencies come through the constructor: subscriptionFetcher turns a source reference
 * into raw entries plus optional usage, announcement and a signed flag, and manualStore holds the
 * records that ensureServicesLoaded reads and persistServices overwrites.
 */
class ManualVeldarioRepository(
    internal val subscriptionFetcher: suspend (String) -> ManualSubscriptionFetch = FetchSubscriptionBodyReference,
    private val manualStore: ManualSubscriptionStore = InMemoryManualSubscriptionStore(),
) : VeldarioRepository {
    /**
     * Always false, because this repository never holds a backend session.
     */
    override fun hasMobileSession(): Boolean = false

    override suspend fun saveMobileSessionToken(token: String) {
        // The token shape is still checked, so a malformed token fails with
        // IllegalArgumentException before the session error. A well-formed one reaches
        // backendSessionRequired and throws IllegalStateException, so no token is ever kept.
        require(MobileAuthTokenShape.looksLikeMobileSessionToken(token.trim())) {
            "mobile session token is invalid"
        }
        backendSessionRequired()
    }

    override suspend fun clearMobileSession() {
        // Marking the map as loaded lets later calls use the now-empty map directly instead of
        // reading the store again. The cached preview is dropped too, so a later import fetches
        // again.
        servicesLoaded = true
        services.clear()
        pendingPreview = null
        manualStore.clear()
    }

    override suspend fun dashboard(): DashboardState {
        // Builds the dashboard from local services alone: payments, invoices, wallet and tickets
        // stay empty and the referral summary is zeroed. Each account entry goes through
        // EndedAccount.byUsage.
        ensureServicesLoaded()
        // Group key per subscription: the source URL, else the subscription id.
        val groupKeys = LinkedHashMap<String, String>()
        val groupNames = LinkedHashMap<String, String>()
        for (service in services.values) {
            // A pasted config has a blank sourceUrl, so it forms a group of one keyed by its own
            // id, while services from one link share the link as their key. When services under
            // one key carry different names, the last one in map order wins.
            val key = service.sourceUrl.ifBlank { service.subscription.id }
            groupKeys[service.subscription.id] = key
            if (service.groupName.isNotBlank()) groupNames[key] = service.groupName
        }
        // Announcements become notifications, one per id.
        val accounts = services.values.map { EndedAccount.byUsage(it.subscription) }
        // distinctBy keeps the first announcement of each id, since import and refresh give every
        // row of a source the same announcement.
        val notifications = services.values
            .mapNotNull { it.announcement?.toNotification() }
            .distinctBy { it.id }
        return DashboardState(
            user = user, subscriptions = accounts, payments = emptyList(),
            invoices = emptyList(), wallet = emptyList(), tickets = emptyList(),
            referral = ReferralSummary("", 0, 0), notifications = notifications,
            subscriptionGroupKeys = groupKeys,
            subscriptionGroupNames = groupNames,
        )
    }

    // Rename applies to every service imported from the same source.
    suspend fun renameSubscriptionGroup(sourceUrl: String, name: String) {
        ensureServicesLoaded()
        // Only services whose sourceUrl equals the trimmed value are renamed, so pasted configs,
        // which have a blank source, cannot be renamed here. The name is redacted and cut to 80
        // characters, as in manualService. A blank name clears the group name, and the dashboard
        // then leaves that key out of subscriptionGroupNames.
        val target = sourceUrl.trim()
        if (target.isBlank()) return
        val clean = VeldarioRedactor.redact(name.trim()).take(80)
        var changed = false
        for ((id, service) in services.entries.toList()) {
            if (service.sourceUrl == target && service.groupName != clean) {
                services[id] = service.copy(groupName = clean)
                changed = true
            }
        }
        // The store is written only when at least one service actually changed.
        if (changed) persistServices()
    }

    // Delete removes the whole group: every service under that group key.
    override suspend fun deleteSubscriptionGroup(groupKey: String) {
        ensureServicesLoaded()
        val target = groupKey.trim()
        if (target.isBlank()) return
        // The key is derived the same way as in dashboard, so a key read from the dashboard
        // matches here, and a pasted config is deleted by its subscription id. Ids are collected
        // first so that the map is not changed while it is being iterated.
        val toRemove = services.values
            .filter { (it.sourceUrl.ifBlank { it.subscription.id }) == target }
            .map { it.subscription.id }
        if (toRemove.isEmpty()) return
        for (id in toRemove) services.remove(id)
        persistServices()
    }

    override suspend fun vpnProfile(subscriptionId: String): VpnProfile {
        val id = subscriptionId.trim()
        // A blank id fails with IllegalArgumentException before the store is even loaded. An
        // unknown id fails with IllegalStateException.
        require(id.isNotBlank()) { "subscription id is required" }
        ensureServicesLoaded()
        return services[id]?.profile
            ?: error("manual service was not found")
    }

    override suspend fun subscriptionSourceHost(subscriptionId: String): String? {
        ensureServicesLoaded()
        val source = services[subscriptionId.trim()]?.sourceUrl?.takeIf { it.isNotBlank() } ?: return null
        // Returns null when the service is unknown, its source is blank, the source does not parse
        // as a URI, or the URI has no host.
        return runCatching { URI(source).host }.getOrNull()?.takeIf { it.isNotBlank() }
    }

    override suspend fun refreshSubscription(subscriptionId: String): ServiceActionResult {
        ensureServicesLoaded()
        val current = serviceFor(subscriptionId)
        val sourceUrl = current.sourceUrl
        // Blank or untrusted sources are not fetched: the held subscription comes back unchanged
        // with manual_config_ready, and nothing is written.
        if (sourceUrl.isBlank() || !isTrustedSource(sourceUrl, current.signedSource)) {
            return ServiceActionResult(
                subscriptionId = current.subscription.id,
                action = "refresh",
                status = "manual",
                message = "manual_config_ready",
                updatedSubscription = current.subscription,
            )
        }

        // A refusal from the panel marks the group as ended instead of dropping it;
        // every failure is rethrown.
        val detected = try {
            detectManualConfigs(sourceUrl)
        } catch (error: SubscriptionImportException) {
            if (EndedAccount.isRefusal(error)) markEnded(sourceUrl, true)
            throw error
        }
        // A successful fetch restores a group that was marked as ended.
        markEnded(sourceUrl, false)
        // An unchanged group signature keeps every service, id and mark; only the fresh
        // usage and account name are applied.
        val sig = ManualSubscriptionIdentity.groupSignature(detected.configs)
        // The held signature is taken from the first service of this source that has one. A blank
        // fresh signature never counts as unchanged, so it always goes through the full rebuild
        // below.
        val existingSig = services.values
            .filter { it.sourceUrl == sourceUrl }
            .map { it.groupSignature }
            .firstOrNull { it.isNotBlank() }
        if (sig.isNotBlank() && sig == existingSig) {
            // When the fetch carries no usage, nothing is copied and nothing is persisted, so the
            // group stays as it was.
            detected.usage?.let { usage ->
                val refreshedName = panelAccountName(usage.profileTitle)
                for ((id, service) in services.entries.toList()) {
                    if (service.sourceUrl != sourceUrl) continue
                    services[id] = service.copy(
                        subscription = service.subscription.copy(
                            expiresAt = usage.expiresAt,
                            trafficLimitBytes = usage.trafficLimitBytes,
                            trafficUsedBytes = usage.trafficUsedBytes,
                            accountName = refreshedName ?: service.subscription.accountName,
                        ),
                    )
                }
                persistServices()
            }
            // The requested row is reported when present. Otherwise the first row of the source is
            // reported, and failing that, the service found at the start.
            val primary = services[subscriptionId] ?: services.values.firstOrNull { it.sourceUrl == sourceUrl } ?: current
            return ServiceActionResult(
                subscriptionId = primary.subscription.id,
                action = "refresh",
                status = "manual",
                message = "manual_refreshed",
                updatedSubscription = primary.subscription,
            )
        }
        // A changed group: fresh rows are matched to held rows by semantic key so that
        // matching rows keep their held id.
        val freshTags = ManualSubscriptionIdentity.rowTags(detected.configs)
        // Held rows without a raw config or a semantic key are left out of matching. They get no
        // continuation and are dropped when the group is replaced below.
        val heldRows = services.values
            .filter { it.sourceUrl == sourceUrl }
            .mapNotNull { service ->
                val raw = service.profile.rawConfig ?: return@mapNotNull null
                val key = ManualSubscriptionIdentity.semanticKeyOrNull(raw) ?: return@mapNotNull null
                val row = ManualSubscriptionIdentity.HeldRow(
                    service.subscription.id,
                    key,
                    service.rowTag,
                    raw,
                ) to service
                row
            }
        // continuations is read by fresh config index. Each entry holds the held id that the row
        // continues, or null for a row that gets a newly derived id.
        val continuations = ManualSubscriptionIdentity.continuations(
            detected.configs,
            freshTags,
            heldRows.map { it.first },
        )
        val heldById = heldRows.associate { (row, service) -> row.id to service }
        // Read flags are looked up across all services, not only this source. If two announcements
        // share an id, the later one in map order decides.
        val existingAnn = services.values.mapNotNull { it.announcement }
            .associate { it.id to it.read }
        val existingGroupName = services.values
            .firstOrNull { it.sourceUrl == sourceUrl && it.groupName.isNotBlank() }?.groupName.orEmpty()
        // The panel profile title wins; without one, the first account name already held for this
        // source is reused.
        val startupName = panelAccountName(detected.usage?.profileTitle)
            ?: services.values.filter { it.sourceUrl == sourceUrl }
                .firstNotNullOfOrNull { it.subscription.accountName }
        // Captured before the group is removed, because the sort below needs the old positions.
        val existingOrder = services.values
            .filter { it.sourceUrl == sourceUrl }
            .map { it.subscription.id }
        // Rows are built off the main thread.
        val refreshedGroup = withContext(Dispatchers.Default) {
            detected.configs.mapIndexed { index, config ->
                val heldId = continuations[index]
                // A continued row keeps its held id and its disabled state, while a new row starts
                // enabled.
                val held = heldId?.let { heldById[it] }
                manualService(
                    rawConfig = config,
                    nickname = null,
                    subscriptionUsage = detected.usage,
                    announcement = detected.announcement?.let { fresh ->
                        fresh.copy(read = existingAnn[fresh.id] ?: fresh.read)
                    },
                    existingLabel = null,
                    existingId = heldId,
                    rowTag = freshTags[index],
                    disabled = held?.subscription?.status == SubscriptionStatus.Disabled,
                    importIndex = index,
                    importedCount = detected.configs.size,
                    sourceUrl = sourceUrl,
                    groupSignature = sig,
                    groupName = existingGroupName,
                    accountName = startupName,
                    signedSource = detected.signed,
                )
            }
        }
        // All rows of the source are removed first, so held rows that no fresh row continues
        // disappear. The ordered rows are then appended at the end of the map.
        services.entries.removeAll { it.value.sourceUrl == sourceUrl }
        // Keep the group's previous row order; rows new to the group go last.
        val ordered = refreshedGroup.sortedBy { refreshedService ->
            existingOrder.indexOf(refreshedService.subscription.id).takeIf { it >= 0 } ?: Int.MAX_VALUE
        }
        // Example: old order [a, b, c] and refreshed rows [c, n, a] get sort keys 2, MAX_VALUE and
        // 0, and sort to [a, c, n]. Row b is gone, the new row n goes last, and sortedBy is
        // stable, so ties keep fetch order.
        for (refreshedService in ordered) {
            services[refreshedService.subscription.id] = refreshedService
        }
        persistServices()
        // The requested id is returned when it survived. Otherwise the first refreshed row is
        // returned, and the service found at the start only if ordered is empty.
        val refreshed = ordered.firstOrNull { it.subscription.id == subscriptionId }
            ?: ordered.firstOrNull()
            ?: current
        return ServiceActionResult(
            subscriptionId = refreshed.subscription.id,
            action = "refresh",
            status = "manual",
            message = "manual_refreshed",
            updatedSubscription = refreshed.subscription,
        )
    }

    override suspend fun stopSubscription(subscriptionId: String): ServiceActionResult {
        ensureServicesLoaded()
        val service = serviceFor(subscriptionId)
        // Disabling is local only: status, panel status and health change in place, while the row
        // keeps its id, config and group. A later changed-group refresh carries the disabled state
        // only to rows that continue this id.
        val disabledSubscription = service.subscription.copy(
            status = SubscriptionStatus.Disabled,
            panelStatus = "manual_disabled",
            health = ServiceHealth.NeedsAttention,
        )
        services[disabledSubscription.id] = service.copy(subscription = disabledSubscription)
        persistServices()
        return ServiceActionResult(
            subscriptionId = disabledSubscription.id,
            action = "stop",
            status = "manual_disabled",
            message = "manual_service_disabled",
            updatedSubscription = disabledSubscription,
        )
    }

    override suspend fun importSubscription(
        subscriptionUrl: String,
        nickname: String?,
        transferConsent: Boolean,
    ): ServiceActionResult {
        ensureServicesLoaded()
        // Pasted configs are used as they are and get a blank source, which makes each one its own
        // group. Any other input is normalized into a source reference to fetch.
        val inlineConfigs = directManualConfigs(subscriptionUrl)
        val sourceUrl = if (inlineConfigs != null) {
            ""
        } else {
            normalizeServiceImportReference(subscriptionUrl)
        }
        // A pending preview of this same source is reused while it is no older than
        // PREVIEW_MAX_AGE_MS; otherwise the source is fetched again.
        val detected = try {
            // Example: a preview fetched at 1_000_000 ms is reused at 1_090_000 (90_000 ms old)
            // but not at 1_130_000 (130_000 ms old). A negative age, after the clock moves back,
            // also fetches again.
            inlineConfigs?.let { ManualDetectedConfigs(configs = it, usage = null) }
                ?: pendingPreview
                    ?.takeIf { it.sourceUrl == sourceUrl && System.currentTimeMillis() - it.fetchedAtMillis in 0..PREVIEW_MAX_AGE_MS }
                    ?.detected
                ?: detectManualConfigs(sourceUrl)
        } catch (error: SubscriptionImportException) {
            // The failure reason is emitted and flushed, then the same exception is rethrown.
            DiagnosticReporter.emit(
                "import_failure",
                "error",
                error.reason.name,
            )
            DiagnosticReporter.flush()
            throw error
        }
        // Derive the group identity from the configs, then add and persist the whole group
        // in one pass. The nickname, when set, becomes the group name.
        val configs = detected.configs
        val sig = ManualSubscriptionIdentity.groupSignature(configs)
        val rowTags = ManualSubscriptionIdentity.rowTags(configs)
        // A null or blank nickname leaves the group name empty. The raw nickname is also passed on
        // to manualLabel when each row's label is built.
        val groupNick = nickname?.trim().orEmpty()
        val groupName = groupNick
        // Seed the account name from the panel profile title.
        val seedName = panelAccountName(detected.usage?.profileTitle)
        val entries = configs.mapIndexed { index, raw ->
            manualService(
                rawConfig = raw,
                nickname = nickname,
                subscriptionUsage = detected.usage,
                announcement = detected.announcement,
                existingLabel = null,
                disabled = false,
                importIndex = index,
                importedCount = configs.size,
                sourceUrl = sourceUrl,
                groupSignature = sig,
                groupName = groupName,
                accountName = seedName,
                signedSource = detected.signed,
                rowTag = rowTags[index],
            )
        }
        // A row whose id is already in the map replaces the held row. Held rows of the same source
        // with other ids stay in the map.
        for (entry in entries) services[entry.subscription.id] = entry
        persistServices()
        // The preview is consumed by this import.
        pendingPreview = null
        // configs is never empty here: inline configs are used only when non-empty, and
        // detectManualConfigs throws on an empty result, so first() always finds a row.
        val lead = entries.first()
        // transferConsent only changes the status string; nothing is transferred.
        return ServiceActionResult(
            subscriptionId = lead.subscription.id,
            action = "import",
            status = if (transferConsent) "manual_transfer_ignored" else "manual",
            message = manualImportMessage(entries.size),
            updatedSubscription = lead.subscription,
        )
    }

    override suspend fun previewImport(subscriptionUrl: String): ImportPreview {
        ensureServicesLoaded()
        val inline = directManualConfigs(subscriptionUrl)
        val sourceUrl = if (inline != null) "" else normalizeServiceImportReference(subscriptionUrl)
        // Pasted configs are previewed without a fetch and with no usage, so the detected name and
        // expiry stay empty.
        val detected = inline?.let { ManualDetectedConfigs(configs = it, usage = null) }
            ?: detectManualConfigs(sourceUrl)
        // Cached for the following importSubscription, so it needs no second fetch.
        pendingPreview = PendingImportPreview(sourceUrl, detected, System.currentTimeMillis())
        // For pasted input, the blank source is replaced by the normalized input for the host
        // lookup. When that does not parse or has no host, the domain is empty.
        return ImportPreview(
            detectedName = detected.usage?.profileTitle?.trim()?.takeIf { it.isNotEmpty() },
            serverCount = detected.configs.size,
            expiresAt = detected.usage?.expiresAt.orEmpty(),
            domain = runCatching { URI(sourceUrl.ifBlank { normalizeServiceImportReference(subscriptionUrl) }).host }
                .getOrNull().orEmpty(),
        )
    }

    /**
     * Each backend-only call throws IllegalStateException through backendSessionRequired, whose
     * Nothing type fits any return type.
     */
    override suspend fun createInvoice(subscriptionId: String): InvoiceCreationResult = backendSessionRequired()

    override suspend fun paymentInstructions(paymentId: String): PaymentInstructions = backendSessionRequired()

    override suspend fun uploadReceipt(paymentId: String, receipt: ReceiptAttachment): Payment = backendSessionRequired()

    override suspend fun createSupportTicket(draft: SupportDraft): SupportTicket = backendSessionRequired()

    override suspend fun supportTicketThread(ticketId: String): SupportReplyResult = backendSessionRequired()

    override suspend fun replySupportTicket(ticketId: String, message: String): SupportReplyResult = backendSessionRequired()

    override suspend fun markNotificationsRead(notificationIds: List<String>, read: Boolean): List<VeldarioNotification> {
        ensureServicesLoaded()
        // Ids are normalized first. When none remain, nothing is changed or saved, and the current
        // notifications are returned as they are.
        val targetIds = normalizeNotificationReadStateIds(notificationIds).toSet()
        if (targetIds.isNotEmpty()) {
            // Every service carrying a matching announcement is updated, so all rows of a group
            // change together. The store is written whenever the target set is non-empty, even if
            // nothing matched.
            for ((id, service) in services.entries.toList()) {
                val announcement = service.announcement ?: continue
                if (announcement.id in targetIds) {
                    services[id] = service.copy(announcement = announcement.copy(read = read))
                }
            }
            persistServices()
        }
        // Returns the list as dashboard builds it after the change, with one notification per id.
        return dashboard().notifications
    }

    override suspend fun requestTelegramSession(initData: String): String {
        // The input is only checked for shape; the call then always throws the session error.
        MobileAuthInputShape.normalizeTelegramInitData(initData)
        backendSessionRequired()
    }

    override suspend fun requestEmailMagicLink(email: String): Boolean {
        MobileAuthInputShape.normalizeLinkedEmail(email)
        backendSessionRequired()
    }

    override suspend fun verifyEmailMagicLink(token: String): String {
        MobileAuthInputShape.normalizeEmailVerificationToken(token)
        backendSessionRequired()
    }

    override suspend fun revokeMobileSession() {
        // With no backend session, revoking is the same as clearing: the local services, the store
        // and the cached preview are all emptied.
        clearMobileSession()
    }

    /**
     * These return fixed empty values, because invites, broadcasts and ads need a backend.
     */
    override suspend fun referralSummary(): ReferralSummary =
        ReferralSummary(inviteLink = "", successfulReferrals = 0, pendingRewards = 0)

    override suspend fun appBroadcastNotifications(): List<VeldarioNotification> = emptyList()

    override suspend fun appAds(): List<AppAd> = emptyList()

    override suspend fun reportAppEvent(kind: String, dedupKey: String, event: String) {
        // Nothing to report without a backend session.
    }

    /**
     * Runs the fetch on the IO dispatcher and removes duplicates before the Xray filter. An empty
     * result is an error whose reason tells whether the source had entries at all. Example: three
     * entries, all with unsupported schemes, give UnsupportedProtocol, while zero entries give
     * NoConfigs.
     */
    private suspend fun detectManualConfigs(subscriptionUrl: String): ManualDetectedConfigs =
        withContext(Dispatchers.IO) {
            val fetch = subscriptionFetcher(subscriptionUrl)
            val configs = dedupeManualSubscriptionEntries(fetch.entries)
                .filter { XrayConfig.isRuntimeSubscriptionUri(it) }
            if (configs.isEmpty()) {
                throw SubscriptionImportException(
                    if (fetch.entries.isNotEmpty()) SubscriptionImportErrorReason.UnsupportedProtocol
                    else SubscriptionImportErrorReason.NoConfigs,
                )
            }
            ManualDetectedConfigs(
                configs = configs,
                usage = fetch.usage,
                announcement = fetch.announcement,
                signed = fetch.signed,
            )
        }

    /**
     * Returns null rather than an empty list when the input has no config rows, and callers read
     * null as a link to fetch.
     */
    private fun directManualConfigs(subscriptionUrl: String): List<String>? {
        val entries = serviceImportConfigRowsForSubmit(subscriptionUrl)
        return entries.takeIf { it.isNotEmpty() }
    }

    internal fun manualService(
        rawConfig: String,
        nickname: String?,
        subscriptionUsage: ManualSubscriptionUsage? = null,
        announcement: ManualSubscriptionAnnouncement? = null,
        existingLabel: String? = null,
        existingId: String? = null,
        rowTag: String = "",
        disabled: Boolean = false,
        importIndex: Int = 0,
        importedCount: Int = 1,
        sourceUrl: String = "",
        groupSignature: String = "",
        groupName: String = "",
        accountName: String? = null,
        signedSource: Boolean = false,
    ): ManualService {
        // Throws IllegalStateException when XrayConfig cannot read the config. A label already
        // passed in goes through safeManualLabel; otherwise manualLabel builds one from the
        // nickname, URI, position in the import and panel title. The server category is resolved
        // from that label, and missing usage gives an empty expiry and zero traffic.
        val metadata = XrayConfig.metadataForRuntimeConfig(rawConfig)
            ?: error("manual config is unsupported")
        // A non-empty row tag replaces the route tag parsed from the config.
        val sourceTag = rowTag.trim()
        val resolved = if (sourceTag.isEmpty()) {
            metadata
        } else {
            metadata.copy(route = metadata.route.copy(rowTag = sourceTag))
        }
        // A config that does not parse as java.net.URI still builds, and a null URI is passed to
        // manualLabel.
        val uri = runCatching { URI(rawConfig) }.getOrNull()
        val configLabel = existingLabel?.let(::safeManualLabel)
            ?: manualLabel(
                nickname,
                uri,
                importIndex,
                importedCount,
                subscriptionUsage?.profileTitle,
                sourceUrl.isNotBlank(),
            )
        // A valid stored id is kept; otherwise the id is derived from the config, the
        // source and the row tag.
        val subscriptionId = existingId?.trim()?.takeIf(ManualSubscriptionIdentity::isValid)
            ?: ManualSubscriptionIdentity.id(metadata, sourceUrl, sourceTag)
        val category = ServerCategoryPolicy.resolve(configLabel)
        val subscription = Subscription(
            id = subscriptionId,
            userId = user.id,
            planId = "manual",
            name = configLabel,
            status = if (disabled) SubscriptionStatus.Disabled else SubscriptionStatus.Active,
            panelStatus = if (disabled) "manual_disabled" else "manual",
            subscriptionUrlPresent = true,
            expiresAt = subscriptionUsage?.expiresAt ?: "",
            trafficLimitBytes = subscriptionUsage?.trafficLimitBytes ?: 0L,
            trafficUsedBytes = subscriptionUsage?.trafficUsedBytes ?: 0L,
            lastOnlineAt = null,
            region = resolved.route.host,
            protocol = resolved.protocol,
            health = if (disabled) ServiceHealth.NeedsAttention else ServiceHealth.Healthy,
            route = resolved.route,
            categoryId = category.id,
            categoryLabel = category.label,
            categoryExplicit = category.explicit,
            isCdn = category.cdn,
            accountName = accountName?.trim()?.takeIf { it.isNotEmpty() },
        )
        // The profile id is the subscription id with a profile- prefix. The group id is derived
        // from the source URL and group signature, which are the same for every row of one import.
        val profile = VpnProfile(
            id = "profile-$subscriptionId",
            subscriptionId = subscriptionId,
            label = configLabel,
            protocol = resolved.protocol,
            route = resolved.route,
            redactedConfigPreview = VeldarioRedactor.redact(rawConfig),
            rawConfig = rawConfig,
            serviceGroupId = ManualSubscriptionIdentity.serviceGroupId(sourceUrl, groupSignature),
        )
        // Group names are redacted and cut to 80 characters here, as in renameSubscriptionGroup.
        val group = VeldarioRedactor.redact(groupName.trim()).take(80)
        return ManualService(
            subscription = subscription,
            profile = profile,
            sourceUrl = sourceUrl,
            announcement = announcement,
            groupSignature = groupSignature,
            groupName = group,
            signedSource = signedSource,
            rowTag = sourceTag,
        )
    }

    // Allowlisted panels are trusted; other fetchable sources only when their content was signed.
    private fun isTrustedSource(sourceUrl: String, signedSource: Boolean): Boolean =
        VeldarioPanelAllowlist.isAllowedSubscriptionUrl(sourceUrl) ||
            signedSource && VeldarioPanelAllowlist.isFetchableSubscriptionUrl(sourceUrl)

    private fun ensureServicesLoaded() {
        // Loads at most once, until clearMobileSession or the first load sets servicesLoaded.
        if (servicesLoaded) return
        services.clear()
        // Only the first supported Xray URI of each record's material is used. Records with none,
        // or whose config XrayConfig cannot read, are skipped; since the map is saved right after,
        // they are left out of the stored list.
        manualStore.load().forEach { record ->
            val rawConfig = XrayConfig.supportedXrayUris(record.profileMaterial).firstOrNull()
                ?: return@forEach
            val metadata = XrayConfig.metadataForRuntimeConfig(rawConfig)
                ?: return@forEach
            // An invalid stored id falls back to the legacy id of the config and source.
            val subscriptionId = record.subscriptionId.takeIf(ManualSubscriptionIdentity::isValid)
                ?: ManualSubscriptionIdentity.legacyId(metadata, record.sourceUrl)
            manualService(
                rawConfig = rawConfig,
                nickname = null,
                subscriptionUsage = record.toManualSubscriptionUsage(),
                announcement = record.toManualSubscriptionAnnouncement(),
                // A label that is only the nickname is not kept; it is built again.
                existingLabel = record.label.takeIf { !isNicknameOnlyLabel(record, rawConfig) },
                existingId = subscriptionId,
                rowTag = record.rowTag,
                disabled = record.disabled,
                sourceUrl = record.sourceUrl,
                groupSignature = record.groupSignature,
                groupName = record.groupName,
                accountName = record.accountName,
                signedSource = record.signedSource,
            ).let { service ->
                // A stored refused verdict restores the ended mark of an enabled service.
                when {
                    // A disabled record stays disabled and is not marked as ended.
                    record.ended == "refused" && !record.disabled ->
                        service.copy(subscription = EndedAccount.refused(service.subscription))
                    else -> service
                }
            }.let { service -> services[service.subscription.id] = service }
        }
        servicesLoaded = true
        // Persist migrated ids right away.
        persistServices()
    }

    private fun persistServices() {
        // Passes every service to manualStore.save in one list, in map order. A missing
        // announcement becomes empty strings and an unread flag. ended is stored as refused only
        // for panelStatus ended_refused, the value that ensureServicesLoaded turns back into the
        // ended mark.
        val records = services.values.map { service ->
            ManualSubscriptionRecord(
                profileMaterial = service.profile.rawConfig.orEmpty(),
                label = service.subscription.name,
                subscriptionId = service.subscription.id,
                disabled = service.subscription.status == SubscriptionStatus.Disabled,
                expiresAt = service.subscription.expiresAt,
                trafficLimitBytes = service.subscription.trafficLimitBytes,
                trafficUsedBytes = service.subscription.trafficUsedBytes,
                sourceUrl = service.sourceUrl,
                announcementId = service.announcement?.id.orEmpty(),
                announcementTitle = service.announcement?.title.orEmpty(),
                announcementDetail = service.announcement?.detail.orEmpty(),
                announcementSupportUrl = service.announcement?.supportUrl.orEmpty(),
                announcementRead = service.announcement?.read ?: false,
                groupSignature = service.groupSignature,
                groupName = service.groupName,
                accountName = service.subscription.accountName.orEmpty(),
                categoryId = service.subscription.categoryId,
                categoryLabel = service.subscription.categoryLabel,
                categoryExplicit = service.subscription.categoryExplicit,
                isCdn = service.subscription.isCdn,
                ended = if (service.subscription.panelStatus == "ended_refused") "refused" else "",
                signedSource = service.signedSource,
                rowTag = service.rowTag,
            )
        }
        manualStore.save(records)
    }

    private fun serviceFor(subscriptionId: String): ManualService {
        // Trims the id. A blank id fails with IllegalArgumentException and an unknown id with
        // IllegalStateException.
        val id = subscriptionId.trim()
        require(id.isNotBlank()) { "subscription id is required" }
        return services[id] ?: error("manual service was not found")
    }

    private fun backendSessionRequired(): Nothing =
        error("backend session is required")

    // Marks every active service of a source as ended (refused), or restores the ended
    // services of that source after a successful fetch.
    private fun markEnded(sourceUrl: String, ended: Boolean) {
        var changed = false
        services.entries
            .filter { it.value.sourceUrl == sourceUrl }
            .forEach { entry ->
                val sub = entry.value.subscription
                // Only active services are marked when ending, so a disabled row stays disabled;
                // restoring touches only rows whose panelStatus is ended_refused. Rows that match
                // neither case are skipped and do not cause a save.
                val marked = when {
                    ended && sub.status == SubscriptionStatus.Active -> EndedAccount.refused(sub)
                    !ended && sub.panelStatus == "ended_refused" -> EndedAccount.restored(sub)
                    else -> return@forEach
                }
                services[entry.key] = entry.value.copy(subscription = marked)
                changed = true
            }
        if (changed) persistServices()
    }

    /**
     * Result of one fetch: the runnable configs in fetch order, optional usage and announcement,
     * and whether the content was signed. Inline configs use it with no usage.
     */
    internal data class ManualDetectedConfigs(
        val configs: List<String>,
        val usage: ManualSubscriptionUsage?,
        val announcement: ManualSubscriptionAnnouncement? = null,
        val signed: Boolean = false,
    )

    /**
     * One locally held service: the Subscription and VpnProfile shown to the app, plus the source,
     * group and row data that persistServices writes and ensureServicesLoaded reads back.
     */
    internal data class ManualService(
        val subscription: Subscription,
        val profile: VpnProfile,
        val sourceUrl: String = "",
        val announcement: ManualSubscriptionAnnouncement? = null,
        val groupSignature: String = "",
        val groupName: String = "",
        val signedSource: Boolean = false,
        val rowTag: String = "",
    )

    // Result of the last previewImport; importSubscription reuses it only for the same
    // source and while it is still fresh.
    private data class PendingImportPreview(
        val sourceUrl: String,
        val detected: ManualDetectedConfigs,
        val fetchedAtMillis: Long,
    )

    /**
     * Keyed by subscription id. LinkedHashMap keeps insertion order, which sets dashboard order
     * and the old positions used when a refresh reorders a group.
     */
    private val services = LinkedHashMap<String, ManualService>()
    /**
     * Stays false until the store is first read or clearMobileSession runs.
     */
    private var servicesLoaded = false
    /**
     * Set by previewImport and cleared by a finished import or by clearMobileSession.
     */
    private var pendingPreview: PendingImportPreview? = null
    /**
     * The single offline user, whose id becomes the userId of every manual subscription.
     */
    private val user = VeldarioUser(
        id = MANUAL_USER_ID,
        displayName = "Offline Import Mode",
        walletBalance = 0,
        resellerState = null,
    )

    private companion object {
        const val MANUAL_USER_ID: String = "manual-user"

        // How long importSubscription may reuse a preview of the same source.
        const val PREVIEW_MAX_AGE_MS = 120_000L
    }
}
