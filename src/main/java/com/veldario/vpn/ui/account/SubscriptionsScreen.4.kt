package com.veldario.vpn.ui.account

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import com.veldario.vpn.ui.copy.AppCopy
import com.veldario.vpn.ui.copy.AppLanguage
import com.veldario.vpn.ui.copy.HxFormat
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxButton
import com.veldario.vpn.ui.design.HxButtonSize
import com.veldario.vpn.ui.design.HxButtonStyle
import com.veldario.vpn.ui.design.HxColors
import com.veldario.vpn.ui.design.HxDivider
import com.veldario.vpn.ui.design.HxIcons
import com.veldario.vpn.ui.design.HxSize
import com.veldario.vpn.ui.design.HxSpace
import com.veldario.vpn.ui.design.HxStatusDot
import com.veldario.vpn.ui.design.HxStatusPill
import com.veldario.vpn.ui.design.HxTag
import com.veldario.vpn.ui.design.HxTone
import com.veldario.vpn.ui.model.ServiceSummary

// Content of a subscription card: header with ring, name and status, tags,
// the verdict message, primary actions and the row of small card actions.
@Composable
private fun ColumnScope.SubscriptionCardContent(
    card: SubscriptionCardUi,
    service: ServiceSummary,
    verdict: ServiceVerdict,
    colors: HxColors,
    actions: SubscriptionsActions,
    lang: AppLanguage,
    name: String,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(HxSpace.lg),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ServiceRing(
            service,
            size = HxSize.heroTouch - HxSpace.xs,
            stroke = HxSpace.xs + HxSpace.xxs / 2,
        )
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(HxSpace.xxs),
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(HxSpace.sm),
                verticalAlignment = Alignment.Top,
            ) {
                // The weight lets the status pill keep its full width. A long name wraps to two
                // lines and is then ellipsized.
                Text(
                    text = name,
                    modifier = Modifier.weight(1f),
                    color = colors.textStrong,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    style = Hx.type.title,
                )
                HxStatusPill(text(verdict.word), verdict.tone)
            }
            Text(
                text = facts(service),
                color = colors.text,
                style = Hx.type.bodySmall,
            )
            // Route count, then either the refresh state or how long ago it was refreshed.
            Text(
                text = HxFormat.join(
                    listOfNotNull(
                        routesLabel(card.routeCount).resolve(lang),
                        when {
                            card.refreshing -> AccountCopy.refreshing.resolve(lang)
                            // A stored refresh time is hidden while a refresh runs. With neither
                            // state, null is dropped by listOfNotNull and only the route count is
                            // joined.
                            card.refreshedAgoMillis != null -> AccountCopy.updatedAgo
                                .with("ago" to HxFormat.relative(card.refreshedAgoMillis, lang))
                                .resolve(lang)
                            else -> null
                        },
                    ),
                    lang,
                ),
                color = colors.textFaint,
                style = Hx.type.caption,
            )
        }
    }

    // The row is composed only when at least one tag applies, so no empty padded gap is left.
    if (card.inUse || card.imported) {
        Row(
            modifier = Modifier.padding(top = HxSpace.md),
            horizontalArrangement = Arrangement.spacedBy(HxSpace.sm),
        ) {
            if (card.inUse) {
                HxTag(text(AccountCopy.inUse), icon = HxIcons.checkCircle, tone = HxTone.Working)
            }
            if (card.imported) {
                HxTag(text(AccountCopy.onThisPhone), icon = HxIcons.link)
            }
        }
    }

    // An expired or exhausted service always asks for renewal instead of the verdict message.
    val message = if (service.expired || service.outOfData) AccountCopy.renewToUse else verdict.message
    // With no message, nothing is shown. The colour always follows the verdict tone, even when the
    // renewal prompt replaces the verdict message.
    if (message != null) {
        Text(
            text = text(message),
            modifier = Modifier.padding(top = HxSpace.md),
            color = colors.tone(verdict.tone),
            style = Hx.type.bodyStrong,
        )
    }

    // Offered only for a usable card that is not already the one in use, so the in-use card never
    // shows it.
    if (!card.inUse && card.usable) {
        HxButton(
            label = text(AccountCopy.useThis),
            onClick = { actions.onUse(card.id) },
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = HxSpace.md),
            style = HxButtonStyle.Outline,
            size = HxButtonSize.Medium,
            leadingIcon = HxIcons.checkCircle,
            testTag = SubscriptionsTags.use(card.id),
        )
    }

    if (card.renewalWaiting) {
        Row(
            modifier = Modifier.padding(top = HxSpace.sm),
            horizontalArrangement = Arrangement.spacedBy(HxSpace.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            HxStatusDot(HxTone.Working)
            Text(
                text = text(AccountCopy.renewalWaiting),
                color = colors.textMuted,
                style = Hx.type.bodySmall,
            )
        }
    }

    // When renewal is needed it becomes the main button and leaves the action row.
    val renewFirst = service.needsRenewal && !service.disabled
    // The renew action appears exactly once: as this full-width button or in the action row below,
    // never both. A disabled service gets neither. Both places use
    // SubscriptionsTags.renew(card.id), and that stays unambiguous only while this either-or
    // holds.
    if (renewFirst) {
        HxButton(
            label = text(AppCopy.renewInTelegram),
            onClick = { actions.onRenew(card.id) },
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = HxSpace.md),
            size = HxButtonSize.Medium,
            leadingIcon = HxIcons.renewAction,
            testTag = SubscriptionsTags.renew(card.id),
        )
    }

    HxDivider(Modifier.padding(top = HxSpace.md, bottom = HxSpace.xs))

    Row(modifier = Modifier.fillMaxWidth()) {
        // This must stay the exact negation of renewFirst apart from the disabled check. Otherwise
        // renew would appear twice or go missing.
        if (!renewFirst && !service.disabled) {
            CardAction(
                HxIcons.renewAction,
                text(AccountCopy.renewShort),
                { actions.onRenew(card.id) },
                SubscriptionsTags.renew(card.id),
            )
        }
        // Refresh is always present. The label and busy state follow card.refreshing, so the
        // button reflects an ongoing refresh.
        CardAction(
            HxIcons.refresh,
            if (card.refreshing) text(AccountCopy.refreshing) else text(AccountCopy.refresh),
            { actions.onRefresh(card.id) },
            SubscriptionsTags.refresh(card.id),
            busy = card.refreshing,
        )
        if (card.exportable) {
            CardAction(
                HxIcons.scanQr,
                text(AccountCopy.exportQr),
                { actions.onExportQr(card.id) },
                SubscriptionsTags.qr(card.id),
            )
        }
        if (card.removable) {
            // The description includes the subscription name, so each card's remove action is told
            // apart from the others'.
            CardAction(
                HxIcons.delete,
                text(AccountCopy.remove),
                { actions.onRemove(card.id) },
                SubscriptionsTags.remove(card.id),
                tint = colors.alert,
                description = text(AccountCopy.removeNamed.with("name" to name)),
            )
        }
    }
}
