/*
 * Plans the subscription notifications to post or schedule. Only Active, Limited or Expired
 * subscriptions are considered, and those that share a group key are first folded into one
 * subject. Each subject then gets its expiry and traffic alerts, and alerts from folded subjects
 * are rewritten so they carry the per-member ids as legacy ids. Any alert whose id or legacy id is
 * already in the caller's notified set is dropped, and the rest are sorted by trigger time and
 * then by id. Alert ids encode the subject, the kind and the expiry instant or traffic limit, so
 * an unchanged situation is suppressed while a renewal or a new limit produces fresh ids.
 */
package com.veldario.vpn.core.notifications

import com.veldario.vpn.brand.AppBrand
import com.veldario.vpn.core.model.Subscription
import com.veldario.vpn.core.model.SubscriptionStatus
import com.veldario.vpn.core.network.VeldarioRedactor
import java.security.MessageDigest
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.util.Locale

object SubscriptionAlertPlanner {
    /**
     * 86,400,000 ms; three days is 259,200,000 ms.
     */
    private const val DAY_MILLIS = 24L * 60 * 60 * 1_000
    private const val THREE_DAYS_MILLIS = 3 * DAY_MILLIS
    /**
     * Equals 0.8 and is compared against the used/limit ratio, so the 80% alert fires at or above
     * this ratio.
     */
    private const val TRAFFIC_EIGHTY_PERCENT = 80.0 / 100.0

    /**
     * Returns both immediate alerts, which trigger at nowMillis, and future ones, which trigger
     * before expiry, so the caller can schedule them. The caller must record the ids it has shown
     * in notifiedAlertIds, or the immediate alerts come back on every call.
     */
    fun plan(
        subscriptions: List<Subscription>,
        notifiedAlertIds: Set<String>,
        nowMillis: Long,
        languageTag: String = "en",
        groupKeys: Map<String, String> = emptyMap(),
        groupNames: Map<String, String> = emptyMap(),
    ): List<SubscriptionAlert> {
        // Folding happens before the notified-id filter so that a legacy per-member id from before
        // grouping still suppresses the matching folded alert.
        return subjects(
            subscriptions = subscriptions.filter(::alertableSubscription),
            groupKeys = groupKeys,
            groupNames = groupNames,
        )
            .flatMap { (subject, memberIds) ->
                (
                    expiryAlerts(
                        subscription = subject,
                        nowMillis = nowMillis,
                        languageTag = languageTag,
                    ) + listOfNotNull(
                        trafficAlert(
                            subscription = subject,
                            nowMillis = nowMillis,
                            languageTag = languageTag,
                        ),
                    )
                    ).map { alert -> folded(alert, subject.id, memberIds) }
            }
            .filterNot { alert ->
                alert.id in notifiedAlertIds || alert.legacyIds.any { it in notifiedAlertIds }
            }
            .sortedWith(compareBy<SubscriptionAlert> { it.triggerAtMillis }.thenBy { it.id })
    }

    /**
     * Configs of one account collapse into a single alert subject. Subscriptions are grouped by
     * their group key, and the member with the most [Subscription.trafficUsedBytes] leads; ties
     * are broken by id. Subscriptions without a group key, or whose group key is their own id,
     * stay their own subject. The folded subject's id is a stable hash of the group key, and its
     * name is the group name, else the lead's account name, else the lead's own name.
     */
    private fun subjects(
        subscriptions: List<Subscription>,
        groupKeys: Map<String, String>,
        groupNames: Map<String, String>,
    ): List<Pair<Subscription, List<String>>> {
        // The group key is null when a subscription has no mapping or maps to its own id. groupBy
        // keeps the order in which keys are first seen, and the final sort makes that order
        // irrelevant.
        return subscriptions
            .groupBy { subscription -> groupKeys[subscription.id]?.takeIf { it != subscription.id } }
            .flatMap { (rawKey, members) ->
                if (rawKey == null) {
                    members.map { it to listOf(it.id) }
                } else {
                    // Example: members A at 5 GB, B at 5 GB and C at 2 GB give lead A, because the
                    // tie on traffic goes to the smaller id. first() cannot fail because groupBy
                    // never produces an empty group.
                    val lead = members.sortedWith(
                        compareByDescending<Subscription> { it.trafficUsedBytes }.thenBy { it.id },
                    ).first()
                    // A blank group name or a blank account name falls through to the next choice.
                    val name = groupNames[rawKey]?.takeIf { it.isNotBlank() }
                        ?: lead.accountName?.takeIf { it.isNotBlank() }
                        ?: lead.name
                    // The raw group key is hashed into the subject id.
                    listOf(lead.copy(id = groupAlertKey(rawKey), name = name) to members.map { it.id })
                }
            }
    }

    /**
     * When several members fold into one subject, the alert takes the smallest member id as its
     * subscription id and records each member's un-folded alert id as a legacy id. A
     * single-member subject's alert is returned unchanged.
     */
    private fun folded(
        alert: SubscriptionAlert,
        subjectId: String,
        memberIds: List<String>,
    ): SubscriptionAlert {
        // The check only matches ungrouped subscriptions, whose subject id is their own id. A
        // grouped subject with one member still has an acct- id, so it is folded and takes that
        // member's id as its subscriptionId.
        if (memberIds == listOf(subjectId)) return alert
        // Example: a subject alert "subscription-alert:acct-…:traffic:80:1000" leaves the suffix
        // "traffic:80:1000", and member s1 then gets the legacy id
        // "subscription-alert:s1:traffic:80:1000".
        val suffix = alert.id.removePrefix("subscription-alert:$subjectId:")
        return alert.copy(
            subscriptionId = memberIds.minOrNull() ?: alert.subscriptionId,
            legacyIds = memberIds.mapTo(linkedSetOf()) { "subscription-alert:$it:$suffix" },
        )
    }

    /** Stable, process- and cross-restart-independent id for a folded account group. */
    internal fun groupAlertKey(rawKey: String): String {
        // Keeps the first 10 digest bytes as 20 lowercase hex characters, so each id is "acct-"
        // plus 20 characters and is the same for the same key on every run.
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(rawKey.toByteArray(Charsets.UTF_8))
        return "acct-" + digest.take(10).joinToString("") { byte -> "%02x".format(byte) }
    }

    /**
     * Turns an expiry value into epoch milliseconds, or returns null when it cannot be read.
     * Numbers from 1 up to 100,000,000,000 are taken as seconds, so 1,700,000,000 becomes
     * 1,700,000,000,000 ms. Larger numbers are taken as milliseconds, and zero or negative numbers
     * return null.
     */
    internal fun expiryMillis(expiresAt: String): Long? {
        val trimmed = expiresAt.trim()
        if (trimmed.isBlank()) return null
        // A numeric string returns from inside let, so it never reaches the date parsers; "0" and
        // "-5" both end as null here.
        trimmed.toLongOrNull()?.let { raw ->
            return when {
                raw in 1L until 100_000_000_000L -> raw * 1_000
                else -> raw.takeIf { it > 0 }
            }
        }
        // Turns slashes into hyphens and a space at index 10 into 'T', so "yyyy/MM/dd HH:mm:ss"
        // becomes "yyyy-MM-ddTHH:mm:ss", which the ISO parsers accept.
        val normalized = trimmed.replace('/', '-').let { value ->
            if (value.length > 10 && value[10] == ' ') value.replaceRange(10, 11, "T") else value
        }
        // Parsers are tried in order: an Instant with Z, then an OffsetDateTime with an explicit
        // offset, then a LocalDateTime read as UTC, then a bare LocalDate at UTC midnight. Each
        // failure is caught, and if all four fail the result is null.
        return runCatching { Instant.parse(normalized).toEpochMilli() }.getOrNull()
            ?: runCatching { OffsetDateTime.parse(normalized).toInstant().toEpochMilli() }.getOrNull()
            ?: runCatching {
                LocalDateTime.parse(normalized).toInstant(ZoneOffset.UTC).toEpochMilli()
            }.getOrNull()
            ?: runCatching {
                LocalDate.parse(normalized).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
            }.getOrNull()
    }

    /** True for a non-empty, non-zero expiry value that cannot be parsed. */
    internal fun isUnreadableExpiry(expiresAt: String): Boolean {
        val trimmed = expiresAt.trim()
        // Empty strings and "0" are not counted as unreadable, even though expiryMillis returns
        // null for both. Negative numbers such as "-5" are counted.
        return trimmed.isNotEmpty() && trimmed != "0" && expiryMillis(trimmed) == null
    }

    private fun expiryAlerts(
        subscription: Subscription,
        nowMillis: Long,
        languageTag: String,
    ): List<SubscriptionAlert> {
        // An unreadable expiry only skips the expiry alerts; the traffic alert for this
        // subscription is still checked.
        val expiryMillis = expiryMillis(subscription.expiresAt) ?: return emptyList()
        val serviceName = notificationServiceName(subscription)
        val alerts = mutableListOf<SubscriptionAlert>()

        // With expiry E: at or after E an Expired alert fires now. Within the last day an
        // ExpiresTomorrow alert fires now. With 1 to 3 days left, a three-day alert fires now and
        // a tomorrow alert is scheduled at E minus one day. Earlier than that, both alerts are
        // scheduled, at E minus three days and at E minus one day.
        when {
            nowMillis >= expiryMillis -> {
                alerts += expiryAlert(
                    subscription = subscription,
                    expiryMillis = expiryMillis,
                    triggerAtMillis = nowMillis,
                    kind = SubscriptionAlertKind.Expired,
                    title = languageAwareAlertText(
                        languageTag = languageTag,
                        fa = "اشتراک شما تمام شد",
                        en = "Service expired",
                    ),
                    body = languageAwareAlertText(
                        languageTag = languageTag,
                        fa = "اعتبار «$serviceName» تمام شده است؛ برای ادامهٔ اتصال، تمدیدش کنید.",
                        en = "$serviceName has expired. Renew to keep connecting.",
                    ),
                )
            }
            nowMillis >= expiryMillis - DAY_MILLIS -> {
                alerts += expiryAlert(
                    subscription = subscription,
                    expiryMillis = expiryMillis,
                    triggerAtMillis = nowMillis,
                    kind = SubscriptionAlertKind.ExpiresTomorrow,
                    title = languageAwareAlertText(
                        languageTag = languageTag,
                        fa = "زمان تمدید نزدیک است",
                        en = "Renewal due soon",
                    ),
                    body = languageAwareAlertText(
                        languageTag = languageTag,
                        fa = "کمتر از یک روز از «$serviceName» باقی مانده است.",
                        en = "$serviceName expires in less than 1 day.",
                    ),
                )
            }
            nowMillis >= expiryMillis - THREE_DAYS_MILLIS -> {
                alerts += expiryAlert(
                    subscription = subscription,
                    expiryMillis = expiryMillis,
                    triggerAtMillis = nowMillis,
                    kind = SubscriptionAlertKind.ExpiresInThreeDays,
                    title = languageAwareAlertText(
                        languageTag = languageTag,
                        fa = "تمدید را فراموش نکنید",
                        en = "Renewal reminder",
                    ),
                    body = languageAwareAlertText(
                        languageTag = languageTag,
                        fa = "کمتر از ۳ روز از «$serviceName» باقی مانده است.",
                        en = "$serviceName expires in less than 3 days.",
                    ),
                )
                alerts += futureExpiryAlert(
                    subscription = subscription,
                    serviceName = serviceName,
                    expiryMillis = expiryMillis,
                    offsetMillis = DAY_MILLIS,
                    languageTag = languageTag,
                )
            }
            else -> {
                alerts += futureExpiryAlert(
                    subscription = subscription,
                    serviceName = serviceName,
                    expiryMillis = expiryMillis,
                    offsetMillis = THREE_DAYS_MILLIS,
                    languageTag = languageTag,
                )
                alerts += futureExpiryAlert(
                    subscription = subscription,
                    serviceName = serviceName,
                    expiryMillis = expiryMillis,
                    offsetMillis = DAY_MILLIS,
                    languageTag = languageTag,
                )
            }
        }

        return alerts.filter { alert -> alert.triggerAtMillis >= nowMillis }
    }

    /**
     * Only an offset exactly equal to THREE_DAYS_MILLIS gives the three-day kind. Any other offset
     * gives ExpiresTomorrow at expiry minus one day, and the offset is not otherwise used.
     */
    private fun futureExpiryAlert(
        subscription: Subscription,
        serviceName: String,
        expiryMillis: Long,
        offsetMillis: Long,
        languageTag: String,
    ): SubscriptionAlert = when (offsetMillis) {
        THREE_DAYS_MILLIS -> expiryAlert(
            subscription = subscription,
            expiryMillis = expiryMillis,
            triggerAtMillis = expiryMillis - THREE_DAYS_MILLIS,
            kind = SubscriptionAlertKind.ExpiresInThreeDays,
            title = languageAwareAlertText(
                languageTag = languageTag,
                fa = "تمدید را فراموش نکنید",
                en = "Renewal reminder",
            ),
            body = languageAwareAlertText(
                languageTag = languageTag,
                fa = "کمتر از ۳ روز از «$serviceName» باقی مانده است.",
                en = "$serviceName expires in less than 3 days.",
            ),
        )
        else -> expiryAlert(
            subscription = subscription,
            expiryMillis = expiryMillis,
            triggerAtMillis = expiryMillis - DAY_MILLIS,
            kind = SubscriptionAlertKind.ExpiresTomorrow,
            title = languageAwareAlertText(
                languageTag = languageTag,
                fa = "زمان تمدید نزدیک است",
                en = "Renewal due soon",
            ),
            body = languageAwareAlertText(
                languageTag = languageTag,
                fa = "کمتر از یک روز از «$serviceName» باقی مانده است.",
                en = "$serviceName expires in less than 1 day.",
            ),
        )
    }

    private fun expiryAlert(
        subscription: Subscription,
        expiryMillis: Long,
        triggerAtMillis: Long,
        kind: SubscriptionAlertKind,
        title: String,
        body: String,
    ): SubscriptionAlert {
        // The expiry instant in ISO form ends the id, so a renewed expiry produces new ids while
        // the same expiry keeps them stable across calls.
        val expiryMarker = Instant.ofEpochMilli(expiryMillis).toString()

        return SubscriptionAlert(
            id = "subscription-alert:${subscription.id}:expiry:${kind.name.lowercase(Locale.US)}:$expiryMarker",
            subscriptionId = subscription.id,
            title = title,
            body = body,
            triggerAtMillis = triggerAtMillis,
            kind = kind,
        )
    }

    private fun trafficAlert(
        subscription: Subscription,
        nowMillis: Long,
        languageTag: String,
    ): SubscriptionAlert? {
        val limit = subscription.trafficLimitBytes
        val used = subscription.trafficUsedBytes
        // No traffic alert is made without a positive limit and a positive usage.
        if (limit <= 0 || used <= 0) return null

        val serviceName = notificationServiceName(subscription)
        // Example: 850 of 1000 gives 0.85, which is TrafficEightyPercent; 1000 of 1000 gives
        // TrafficExhausted; 700 of 1000 returns null.
        val ratio = used.toDouble() / limit.toDouble()
        val kind = when {
            ratio >= 1.0 -> SubscriptionAlertKind.TrafficExhausted
            ratio >= TRAFFIC_EIGHTY_PERCENT -> SubscriptionAlertKind.TrafficEightyPercent
            else -> return null
        }
        val title = when (kind) {
            SubscriptionAlertKind.TrafficExhausted -> languageAwareAlertText(
                languageTag = languageTag,
                fa = "حجم اشتراک تمام شد",
                en = "Data limit reached",
            )
            else -> languageAwareAlertText(
                languageTag = languageTag,
                fa = "حجم اشتراک رو به پایان است",
                en = "Data almost used",
            )
        }
        val body = when (kind) {
            SubscriptionAlertKind.TrafficExhausted -> languageAwareAlertText(
                languageTag = languageTag,
                fa = "حجم «$serviceName» تمام شده است؛ برای ادامهٔ اتصال، تمدیدش کنید.",
                en = "$serviceName has used its data. Renew to keep connecting.",
            )
            else -> languageAwareAlertText(
                languageTag = languageTag,
                fa = "بیش از ۸۰٪ حجم «$serviceName» مصرف شده است.",
                en = "$serviceName has used more than 80% of its data.",
            )
        }
        // The 80 and 100 thresholds have different ids, so reaching 100% after an 80% alert still
        // produces a new alert.
        val thresholdId = when (kind) {
            SubscriptionAlertKind.TrafficExhausted -> "100"
            else -> "80"
        }

        return SubscriptionAlert(
            id = "subscription-alert:${subscription.id}:traffic:$thresholdId:$limit",
            subscriptionId = subscription.id,
            title = title,
            body = body,
            triggerAtMillis = nowMillis,
            kind = kind,
        )
    }

    /**
     * Subscriptions with any other status get no alerts at all, even when their expiry or traffic
     * would qualify.
     */
    private fun alertableSubscription(subscription: Subscription): Boolean =
        subscription.status == SubscriptionStatus.Active ||
            subscription.status == SubscriptionStatus.Limited ||
            subscription.status == SubscriptionStatus.Expired

    private fun notificationServiceName(subscription: Subscription): String {
        // The name goes through VeldarioRedactor.redact, then runs of whitespace collapse to one
        // space, and the result is trimmed and capped at 64 characters.
        val redacted = VeldarioRedactor.redact(subscription.name)
            .replace(Regex("""\s+"""), " ")
            .trim()
            .take(64)
        // A name left blank after that falls back to the brand's English name followed by "
        // service".
        return if (redacted.isBlank()) {
            "${AppBrand.current.nameEn} service"
        } else {
            redacted
        }
    }

    /**
     * Only the exact tag "fa" selects the Persian text; "fa-IR" or any other tag gets English.
     */
    private fun languageAwareAlertText(languageTag: String, fa: String, en: String): String =
        if (languageTag == "fa") fa else en
}
