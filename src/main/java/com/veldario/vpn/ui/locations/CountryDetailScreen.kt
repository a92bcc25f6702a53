package com.veldario.vpn.ui.locations

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.veldario.vpn.ui.copy.AppCopy
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.HxScreen

@Composable
fun CountryDetailScreen(
    state: CountryDetailState,
    actions: CountryDetailActions,
    modifier: Modifier = Modifier,
) {
    val item = state.item
    // The title falls back to the tab label until an item is available.
    HxScreen(
        title = item?.let { LocationsCopy.openRoutes.with("name" to it.name).text() }
            ?: AppCopy.tabLocations.text(),
        testTag = "screen_country",
        modifier = modifier,
        onBack = actions.onBack,
        backContentDescription = AppCopy.back.text(),
        topBarAction = if (item != null && item.hasDetail) {
            {
                SaveCountryToggle(
                    saved = item.saved,
                    onOpen = actions.onOpen,
                )
            }
        } else {
            // No top-bar action without an item, or when the item has no detail.
            null
        },
    ) {
        // Branch order matters. Loading and error take over the whole screen only while no item
        // exists. Once an item is shown, a reload or failure stays inline, so existing content is
        // never blanked.
        when {
            state.loading && item == null -> HxLoading()
            state.errorTitle != null && item == null -> {
                HxErrorState(
                    title = state.errorTitle,
                    body = state.errorBody,
                    actionLabel = LocationsCopy.retry,
                    modifier = Modifier.padding(20.dp),
                    onAction = actions.onRetry,
                )
            }
            // This branch is reached when not loading, with no error title and no item.
            item == null -> HxDetailEmptyState()
            else -> {
                CountryHero(item, state.loading, state.deferred, actions)
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(20.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    // With an item present, an error appears as a dismissible notice above the
                    // content rather than replacing it.
                    state.errorTitle?.let { title ->
                        HxNotice(
                            title = title,
                            subtitle = state.errorBody,
                            actionLabel = LocationsCopy.dismiss,
                            onAction = actions.onDismissMessage,
                        )
                    }
                    item.emptyTitle?.let { title ->
                        HxNotice(title = title, subtitle = item.emptyBody)
                    }
                    HxAutoGateCard(item, actions)

                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        // Only the first section starts expanded. An empty list renders no
                        // sections.
                        item.sections.forEachIndexed { index, section ->
                            HxCollapsibleInfoSection(
                                section = section,
                                initiallyExpanded = index == 0,
                            )
                        }
                    }
                }
            }
        }
    }
}
