/*
 * Keeps one dashboard snapshot as JSON in a single DAO row under the fixed key
 * "customer-dashboard", so every write replaces the previous snapshot and clear removes it. On
 * write, a copy of the state has its text fields passed through VeldarioRedactor, is encoded, and
 * is stamped with the injected clock. On read, the row is decoded and each subscription's category
 * fields are recomputed from ServerCategoryPolicy. A missing row and an undecodable payload both
 * come back as null, so callers cannot tell them apart.
 */
package com.veldario.vpn.core.cache

import com.veldario.vpn.core.config.ServerCategoryPolicy
import com.veldario.vpn.core.model.DashboardState
import com.veldario.vpn.core.network.VeldarioRedactor
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class RoomDashboardCache(
    private val dao: DashboardCacheDao,
    private val json: Json =
        Json {
            /**
             * Lets a stored payload that carries keys DashboardState does not declare still decode
             * instead of failing.
             */
            ignoreUnknownKeys = true
            /**
             * Null properties are left out of the encoded JSON, and absent nullable fields decode
             * as null.
             */
            explicitNulls = false
        },
    private val nowMillis: () -> Long = { System.currentTimeMillis() },
) : DashboardCache {
    // A payload that fails to decode yields null but is not deleted, so the same row fails again
    // on every read until write or clear replaces it.
    override suspend fun read(): DashboardState? {
        val row = dao.dashboard("customer-dashboard") ?: return null
        return try {
            // Categories are resolved from the subscription name as it was stored, which is the
            // redacted form produced by write, and any stored category values are overwritten.
            json.decodeFromString<DashboardState>(row.payloadJson).withCurrentServerCategories()
        } catch (e: SerializationException) {
            null
        } catch (e: IllegalArgumentException) {
            null
        }
    }

    // Upsert under the fixed key overwrites any earlier row, and updatedAtEpochMillis is taken
    // from nowMillis at each call. The caller's state is not changed because only the sanitized
    // copy is encoded.
    override suspend fun write(state: DashboardState) {
        dao.upsert(
            CachedDashboardEntity(
                cacheKey = "customer-dashboard",
                payloadJson = json.encodeToString(state.sanitizedForCache()),
                updatedAtEpochMillis = nowMillis(),
            ),
        )
    }

    override suspend fun clear() {
        dao.delete("customer-dashboard")
    }

    // Only the four category fields change. The other subscription fields keep their decoded
    // values.
    private fun DashboardState.withCurrentServerCategories(): DashboardState =
        copy(
            subscriptions =
                subscriptions.map { subscription ->
                    val category = ServerCategoryPolicy.resolve(subscription.name)
                    subscription.copy(
                        categoryId = category.id,
                        categoryLabel = category.label,
                        categoryExplicit = category.explicit,
                        isCdn = category.cdn,
                    )
                },
        )

    // Only the string fields named here are redacted. Every other field is copied unchanged. A
    // null resellerState stays null, and linkedEmail follows the e-mail rule below instead of
    // plain redaction.
    private fun DashboardState.sanitizedForCache(): DashboardState =
        copy(
            user = user.copy(
                displayName = user.displayName.cacheSafeText(),
                linkedEmail = user.linkedEmail.cacheSafeEmailOrNull(),
                resellerState =
                    user.resellerState?.copy(
                        status = user.resellerState.status.cacheSafeText(),
                        commissionPolicy = user.resellerState.commissionPolicy.cacheSafeText(),
                    ),
            ),
            subscriptions = subscriptions.map { subscription ->
                subscription.copy(
                    name = subscription.name.cacheSafeText(),
                    panelStatus = subscription.panelStatus.cacheSafeText(),
                    expiresAt = subscription.expiresAt.cacheSafeText(),
                    lastOnlineAt = subscription.lastOnlineAt.cacheSafeTextOrNull(),
                    region = subscription.region.cacheSafeText(),
                )
            },
            invoices = invoices.map { invoice ->
                invoice.copy(
                    currency = invoice.currency.cacheSafeText(),
                    paymentMethod = invoice.paymentMethod.cacheSafeText(),
                    createdAt = invoice.createdAt.cacheSafeText(),
                    expiresAt = invoice.expiresAt.cacheSafeText(),
                )
            },
            payments = payments.map { payment ->
                payment.copy(
                    method = payment.method.cacheSafeText(),
                    riskState = payment.riskState.cacheSafeText(),
                    reviewState = payment.reviewState.cacheSafeText(),
                    createdAt = payment.createdAt.cacheSafeText(),
                    reviewedAt = payment.reviewedAt.cacheSafeTextOrNull(),
                )
            },
            wallet = wallet.map { entry ->
                entry.copy(
                    reason = entry.reason.cacheSafeText(),
                    direction = entry.direction.cacheSafeText(),
                    createdAt = entry.createdAt.cacheSafeText(),
                )
            },
            tickets = tickets.map { ticket ->
                ticket.copy(
                    status = ticket.status.cacheSafeText(),
                    category = ticket.category.cacheSafeText(),
                    priority = ticket.priority.cacheSafeText(),
                    lastActivityAt = ticket.lastActivityAt.cacheSafeText(),
                    messageText = ticket.messageText.cacheSafeText(),
                )
            },
            referral = referral.copy(inviteLink = referral.inviteLink.cacheSafeText()),
            notifications = notifications.map { notification ->
                notification.copy(
                    scope = notification.scope.cacheSafeText(),
                    audience = notification.audience.cacheSafeText(),
                    kind = notification.kind.cacheSafeText(),
                    title = notification.title.cacheSafeText(),
                    detail = notification.detail.cacheSafeText(),
                    status = notification.status.cacheSafeText(),
                    statusLabel = notification.statusLabel.cacheSafeText(),
                    severity = notification.severity.cacheSafeText(),
                    createdAt = notification.createdAt.cacheSafeText(),
                    targetType = notification.targetType.cacheSafeTextOrNull(),
                    targetId = notification.targetId.cacheSafeTextOrNull(),
                )
            },
        )

    private fun String.cacheSafeText(): String = VeldarioRedactor.redact(this)

    // Null passes through as null, so optional fields are never turned into redacted text.
    private fun String?.cacheSafeTextOrNull(): String? = this?.cacheSafeText()

    // Keeps the value only when the redactor sees it as a plain e-mail address; anything else becomes the marker.
    private fun String?.cacheSafeEmailOrNull(): String? {
        val candidate = this?.trim()?.takeIf { it.isNotBlank() } ?: return null
        // The check is an exact string comparison, so the redactor must return the marker and
        // nothing else for the whole candidate. Output such as "x [redacted-email]" fails the
        // check and the marker is stored instead.
        return if (VeldarioRedactor.redact(candidate) == REDACTED_EMAIL_MARKER) candidate else REDACTED_EMAIL_MARKER
    }

    private companion object {
        /**
         * Must match the redactor's e-mail output exactly, because cacheSafeEmailOrNull compares
         * against it by equality.
         */
        const val REDACTED_EMAIL_MARKER = "[redacted-email]"
    }
}
