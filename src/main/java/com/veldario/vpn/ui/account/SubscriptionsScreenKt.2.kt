package com.veldario.vpn.ui.account

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.veldario.vpn.ui.copy.AppCopy
import com.veldario.vpn.ui.copy.AppLanguage
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxButton
import com.veldario.vpn.ui.design.HxButtonSize
import com.veldario.vpn.ui.design.HxButtonStyle
import com.veldario.vpn.ui.design.HxEmptyState
import com.veldario.vpn.ui.design.HxErrorState
import com.veldario.vpn.ui.design.HxIcons
import com.veldario.vpn.ui.design.HxSpace
import com.veldario.vpn.ui.design.HxStateAction
import com.veldario.vpn.ui.design.MotionPolicy

// This file holds part of the subscriptions screen: the body shown inside the HxScreen column,
// which switches between a loading skeleton, error and empty states, and the scrolling list.
@Composable
private fun ColumnScope.SubscriptionsContent(
    state: SubscriptionsUiState,
    actions: SubscriptionsActions,
    lang: AppLanguage,
    firstVisit: Boolean,
    policy: MotionPolicy,
) {
    // Order matters: loading wins over error and error wins over empty, so a cleared or stale card
    // list never shows the empty state while a load is running or has failed.
    if (state.loading) {
        SubscriptionsSkeleton()
    } else if (state.loadError) {
        // A failed load shows only this state, even if state.cards still holds cards.
        HxErrorState(
            title = text(AccountCopy.loadErrorTitle),
            message = text(AccountCopy.loadErrorMessage),
            primaryAction = HxStateAction(
                label = text(AppCopy.retry),
                onClick = actions.onRetry,
                testTag = "subscriptions_retry",
                icon = HxIcons.refresh,
            ),
        )
    } else if (state.cards.isEmpty()) {
        // Uses the same test tag as the add button at the end of the list. Only one of the two is
        // ever on screen, because the branches exclude each other.
        HxEmptyState(
            title = text(AccountCopy.noServiceTitle),
            message = text(AccountCopy.noServiceSub),
            primaryAction = HxStateAction(
                label = text(AppCopy.addSubscription),
                onClick = actions.onAdd,
                testTag = "subscriptions_add_bottom",
                icon = HxIcons.add,
            ),
        )
    } else {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(
                start = HxSpace.gutter, end = HxSpace.gutter, bottom = HxSpace.xxxl,
            ),
            verticalArrangement = Arrangement.spacedBy(HxSpace.stack),
        ) {
            // The offline banner appears only above a non-empty list. When offline with no cards,
            // the empty or error state shows without it.
            if (state.offline) {
                item(key = "offline") { OfflineBanner() }
            }
            // The fixed keys "offline", "summary" and "add" share one key space with card.id.
            // LazyColumn rejects duplicate keys, so card ids must stay unique and differ from
            // these.
            item(key = "summary") {
                // Routes are totalled over all cards: cards with 3 and 4 routes give a routes
                // value of 7.
                val summary = AccountCopy.summaryLine.with(
                    "subscriptions" to subscriptionsLabel(state.cards.size),
                    "routes" to routesLabel(state.cards.sumOf { it.routeCount }),
                ).resolve(lang)
                Text(
                    text = summary,
                    modifier = Modifier
                        .padding(horizontal = HxSpace.xs)
                        .testTag("subscriptions_summary")
                        .hxEntrance(stagger = 0, firstVisit = firstVisit),
                    style = Hx.type.caption,
                    color = Hx.colors.textMuted,
                )
            }
            // Keyed by card.id so each card keeps its remembered state when the list changes.
            itemsIndexed(
                items = state.cards,
                key = { _, card -> card.id },
            ) { index, card ->
                SubscriptionCardContent(
                    card = card,
                    index = index,
                    actions = actions,
                    policy = policy,
                    firstVisit = firstVisit,
                )
            }
            item(key = "add") {
                HxButton(
                    label = text(AppCopy.addSubscription),
                    onClick = actions.onAdd,
                    style = HxButtonStyle.Outline, size = HxButtonSize.Medium,
                    icon = HxIcons.add, testTag = "subscriptions_add_bottom",
                    modifier = Modifier.fillMaxWidth().padding(top = HxSpace.xs),
                )
            }
        }
    }
}
