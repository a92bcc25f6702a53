/*
 * Lays out the desktop window as a collapsible sidebar beside a worksurface, and routes the
 * navigator's current section and route to the shared page slots. DesktopShell starts two
 * long-running collectors that feed navigation requests into the navigator, builds the sidebar
 * state and actions, and hands the remaining width to SectionHost. SectionHost picks a layout for
 * each section: a two-pane list and detail (TwoPane), a centred full-width page (WidePage), or the
 * Connect router. Routes are slash-separated strings, and the last segment carries a
 * percent-encoded argument that countryCodeOf and argOf decode.
 */
package com.veldario.vpn.desktop.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.SnackbarHost
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.veldario.vpn.core.supportinbox.StoredThread
import com.veldario.vpn.core.supportinbox.SupportInbox
import com.veldario.vpn.core.supportinbox.SupportInboxNav
import com.veldario.vpn.desktop.searchFocusRequester
import com.veldario.vpn.desktop.ui.pages.DesktopConnectSlot
import com.veldario.vpn.desktop.ui.pages.DesktopSettingsPane
import com.veldario.vpn.platform.LocalSearchFocus
import com.veldario.vpn.ui.about.AboutSlot
import com.veldario.vpn.ui.account.AccountTabSlot
import com.veldario.vpn.ui.account.InviteSlot
import com.veldario.vpn.ui.account.NotificationDetailSlot
import com.veldario.vpn.ui.account.NotificationsSlot
import com.veldario.vpn.ui.account.RenewSlot
import com.veldario.vpn.ui.account.SubscriptionsSlot
import com.veldario.vpn.ui.account.WalletSlot
import com.veldario.vpn.ui.bugreport.BugReportSlot
import com.veldario.vpn.ui.connect.ConnectionDetailsSlot
import com.veldario.vpn.ui.connect.ConnectionReportSlot
import com.veldario.vpn.ui.copy.Copy
import com.veldario.vpn.ui.copy.text
import com.veldario.vpn.ui.design.Hx
import com.veldario.vpn.ui.design.HxIcons
import com.veldario.vpn.ui.design.HxSpace
import com.veldario.vpn.ui.design.HxStateBlock
import com.veldario.vpn.ui.design.HxTone
import com.veldario.vpn.ui.design.LocalHxShowBack
import com.veldario.vpn.ui.design.hxPageBackground
import com.veldario.vpn.ui.help.HelpSlot
import com.veldario.vpn.ui.help.SupportSlot
import com.veldario.vpn.ui.help.TicketSlot
import com.veldario.vpn.ui.locations.CountryDetailSlot
import com.veldario.vpn.ui.locations.LocationsTabSlot
import com.veldario.vpn.ui.settings.AdvancedSettingsSlot
import com.veldario.vpn.ui.settings.IranAppsSlot
import com.veldario.vpn.ui.settings.SettingsSlot
import com.veldario.vpn.ui.settings.SiteRulesOffNotice
import com.veldario.vpn.ui.settings.SiteRulesSlot
import com.veldario.vpn.ui.shell.AppDestination
import com.veldario.vpn.ui.shell.DesktopSections
import com.veldario.vpn.ui.shell.VeldarioAppViewModel
import com.veldario.vpn.ui.shell.ShellNavigator
import com.veldario.vpn.ui.shell.connectionStatus
import com.veldario.vpn.ui.shell.selectedLocation
import com.veldario.vpn.ui.shell.selectedService
import com.veldario.vpn.ui.shell.unreadNotifications
import com.veldario.vpn.ui.shell.updateUi
import com.veldario.vpn.ui.store.StoreOrderSlot
import com.veldario.vpn.ui.store.StoreSlot
import com.veldario.vpn.ui.supportinbox.SupportInboxSlot
import com.veldario.vpn.ui.supportinbox.SupportThreadSlot

import java.net.URLDecoder

/** Below this width the sidebar collapses automatically, unless the user chose otherwise. */
private val AUTO_COLLAPSE_BELOW = 1080.dp

/** Width of the locations / settings / account list panes. */
private val LIST_WIDTH = 440.dp

/**
 * The desktop shell: a side navigator and a multi-pane canvas over the shared
 * [VeldarioAppViewModel]. Navigation is state-based ([ShellNavigator]).
 */
@Composable
fun DesktopShell(
    vm: VeldarioAppViewModel,
    nav: ShellNavigator,
    modifier: Modifier = Modifier,
) {
    // Forward navigation requests raised by the shared view model to the navigator.
    LaunchedEffect(nav) {
        // snapshotFlow re-emits whenever the observed request list changes.
        snapshotFlow { vm.navigationRequests.toList() }
            .collect(DesktopShellNavCollector(nav))
    }

    // Open support-inbox requests made outside the shell.
    LaunchedEffect(nav) {
        // Keyed on nav, as the effect above is, so a new navigator cancels this collection and
        // starts it again against the new instance.
        SupportInboxNav.pending.collect(DesktopShellIdCollector(nav))
    }

    // Reading the language here makes it the effect key, so the effect below runs on first
    // composition and again after each language change.
    val language = vm.language
    // Keeps the inbox's language in step with the app, so the inbox is set before the state below
    // is first read for threads.
    LaunchedEffect(language) { SupportInbox.language = vm.language }
    // Collecting as state recomposes the shell whenever the inbox changes, which keeps the
    // sidebar's support unread badge current.
    val inbox by SupportInbox.state.collectAsState()

    // null = follow the width budget; a click freezes the user's choice.
    var userCollapsed by remember { mutableStateOf<Boolean?>(null) }

    // BoxWithConstraints exposes maxWidth, which the automatic collapse rule below reads. The rule
    // is therefore checked again whenever the window is resized.
    BoxWithConstraints(
        modifier
            .fillMaxSize()
            .background(Hx.colors.bg)
            .testTag("app_root"),
    ) {
        // For example, with no user choice and a 1000dp window, 1000 < 1080 gives collapsed =
        // true. At 1200dp it gives false. Once userCollapsed is set, width no longer matters.
        val collapsed = userCollapsed ?: (maxWidth < AUTO_COLLAPSE_BELOW)
        // The remembered toggle lambda is built once, so it reads this holder to see the latest
        // collapsed value and not the one from when it was created.
        val currentCollapsed by rememberUpdatedState(collapsed)
        // Read once here and passed into the sidebar state as the connection status.
        val status = vm.connectionStatus()

        Row(Modifier.fillMaxSize()) {
            // Rebuilt on every recomposition of this Row, so each read from vm and from the inbox
            // reaches the sidebar without any remembering.
            val sidebarState = SidebarState(
                section = nav.currentSection,
                status = status,
                location = vm.selectedLocation(),
                service = vm.selectedService(),
                unreadNotifications = vm.unreadNotifications(),
                language = vm.language,
                collapsed = collapsed,
                updateAvailable = vm.updateUi()?.available ?: false,
                supportUnread = inbox.threads.any(StoredThread::unread),
            )
            // The actions are built once per vm and nav pair. The toggle reads the shown collapsed
            // state when clicked, not when built, so it never sees a stale value. From null, the
            // first click stores the opposite of what is shown.
            val sidebarActions = remember(vm, nav) {
                // For example, in a collapsed 1000dp window the first toggle click stores false.
                // The sidebar then stays expanded even though the width is below the threshold.
                SidebarActions(
                    onSection = nav::openSection,
                    onStatus = { nav.openSection("connect") },
                    onService = { nav.go(AppDestination.Subscriptions) },
                    onNotifications = { nav.go(AppDestination.Notifications) },
                    onLanguage = { vm.setLanguage(it.tag) },
                    onToggleCollapsed = { userCollapsed = !currentCollapsed },
                    onUpdate = { nav.go(AppDestination.Update) },
                )
            }
            // The sidebar is the Row's first child, so it sits at the left. This code sets no
            // width for it; the worksurface takes what is left.
            Sidebar(sidebarState, sidebarActions)
            // weight(1f) gives the worksurface all width the sidebar does not use.
            Box(Modifier.weight(1f).fillMaxHeight(), contentAlignment = Alignment.TopStart) {
                // The section is composed before the SnackbarHost, so toasts draw on top of the
                // page.
                SectionHost(vm, nav)
                // Toasts for intent results; the pane host owns them here.
                SnackbarHost(
                    vm.snackbarHostState,
                    Modifier
                        .align(Alignment.BottomCenter)
                        .padding(bottom = HxSpace.xl)
                        .testTag("app_snackbar"),
                )
            }
        }
    }

    // Desktop update prompt.
    UpdatePromptHost(vm, nav)
    // Notice shown when site rules are off.
    SiteRulesOffNotice(vm)
}

/**
 * Hosts the worksurface for the active [ShellNavigator] section. The desktop panes reuse the
 * shared slots rather than re-implementing them.
 */
@Composable
private fun SectionHost(vm: VeldarioAppViewModel, nav: ShellNavigator) {
    // Motion is read during composition so the transition lambda can use its reduceMotion flag.
    val motion = Hx.motion
    // With reduced motion the fade-in takes 90ms with no delay and the fade-out 45ms. Otherwise
    // the fade-in takes 180ms after a 60ms delay and the fade-out 90ms.
    AnimatedContent(
        targetState = nav.currentSection,
        transitionSpec = {
            val duration = if (motion.reduceMotion) 90 else 180
            fadeIn(animationSpec = tween(duration, delayMillis = if (motion.reduceMotion) 0 else 60)) togetherWith
                fadeOut(animationSpec = tween(duration / 2))
        },
        label = "desktopSection",
    ) { section ->
        val currentRoute = nav.currentRoute ?: section
        // Use the current route only while it belongs to this section; otherwise fall back to the
        // section root, so a section animating out never renders another section's leaf.
        val top = if (DesktopSections.owning(currentRoute) == section) currentRoute else section
        // Sections are matched as exact strings. Any section not listed falls to the last branch
        // and shows the Connect worksurface.
        when (section) {
            "locations" -> TwoPane(
                list = {
                    CompositionLocalProvider(LocalSearchFocus provides searchFocusRequester) {
                        // The provider hands this list the shared search focus requester, so a
                        // search shortcut elsewhere can focus its field.
                        LocationsTabSlot(vm, nav)
                    }
                },
                detail = {
                    // The country from the route, else the selected location's country.
                    val code = countryCodeOf(top)
                        ?: vm.selectedLocation()?.countryCode?.takeIf { it.isNotBlank() }
                    if (code != null) {
                        // For example, the route "locations/country/US" gives code "US". A route
                        // without the country prefix falls back to the selected location's code,
                        // and a blank code counts as none.
                        CountryDetailSlot(vm, nav, code)
                    } else {
                        // Shown when neither the route nor the selection gives a country code.
                        PanePlaceholder(DesktopCopy.chooseCountry, DesktopCopy.chooseCountryHint)
                    }
                },
                detailKey = top,
            )
            "account/settings" -> TwoPane(
                list = { SettingsSlot(vm, nav) },
                detail = {
                    when (top) {
                        "account/about" -> AboutSlot(vm, nav)
                        "account/settings/iran-apps" -> IranAppsSlot(vm, nav)
                        "account/settings/site-rules" -> SiteRulesSlot(vm, nav)
                        "account/settings/advanced" -> AdvancedSettingsSlot(vm, nav)
                        else -> DesktopSettingsPane(vm, nav)
                    }
                },
                detailKey = top,
            )
            "account" -> TwoPane(
                list = { AccountTabSlot(vm, nav) },
                detail = {
                    when (top) {
                        "account/renew" -> RenewSlot(vm, nav)
                        "account/store" -> StoreSlot(vm, nav)
                        "account/invite" -> InviteSlot(vm, nav)
                        "account/wallet" -> WalletSlot(vm, nav)
                        else ->
                            if (top.startsWith("account/store/order/")) {
                                // For example, "account/store/order/42" passes "42". Any other
                                // unknown account route shows subscriptions.
                                StoreOrderSlot(vm, nav, argOf(top))
                            } else {
                                // Subscriptions is the default detail, so the plain "account"
                                // route and unknown leaves land here.
                                SubscriptionsSlot(vm, nav)
                            }
                    }
                },
                detailKey = top,
            )
            "connect" -> ConnectSection(vm, nav, top)
            "account/help" -> AnimatedContent(
                targetState = top,
                transitionSpec = {
                    fadeIn(animationSpec = tween(160)) togetherWith fadeOut(animationSpec = tween(90))
                },
                label = "helpRoute",
            ) { route ->
                when {
                    // Exact matches are checked first. "account/help/support-inbox" never matches
                    // this line because it compares with ==, not a prefix.
                    route == "account/help/support" -> WidePage { SupportSlot(vm, nav) }
                    route == "account/help/report-bug" -> WidePage { BugReportSlot(vm, nav) }
                    route == "account/help/support-inbox" -> WidePage { SupportInboxSlot(vm, nav) }
                    // The trailing slash keeps the inbox root out of this branch, so only routes
                    // with a thread argument after it open a thread.
                    route.startsWith("account/help/support-inbox/") ->
                        WidePage { SupportThreadSlot(vm, nav, argOf(route)) }
                    // The ticket argument is the decoded last segment of the route.
                    route.startsWith("account/help/ticket/") -> WidePage { TicketSlot(vm, nav, argOf(route)) }
                    // Help root renders without a back button.
                    else -> CompositionLocalProvider(LocalHxShowBack provides false) {
                        // The root help page comes last as the fallback, so unknown help routes
                        // also show it.
                        WidePage { HelpSlot(vm, nav) }
                    }
                }
            }
            else -> ConnectSection(vm, nav, top)
        }
    }
}

/** Routes the Connect section's leaves; report and notification leaves render full width. */
@Composable
private fun ConnectSection(vm: VeldarioAppViewModel, nav: ShellNavigator, detail: String) {
    // Keyed on the full route, so each change of leaf cross-fades: 160ms in and 90ms out.
    AnimatedContent(
        targetState = detail,
        transitionSpec = {
            fadeIn(animationSpec = tween(160)) togetherWith fadeOut(animationSpec = tween(90))
        },
        label = "connectRoute",
    ) { route ->
        when {
            // Report and details are matched exactly, so "connect/report/details" does not fall
            // into the report branch.
            route == "connect/report" -> WidePage { ConnectionReportSlot(vm, nav) }
            route == "connect/report/details" -> WidePage { ConnectionDetailsSlot(vm, nav) }
            route == "connect/notifications" -> WidePage { NotificationsSlot(vm, nav) }
            // The notification id comes from argOf, which decodes the last segment.
            // "connect/notifications/7" gives "7".
            route.startsWith("connect/notifications/") -> WidePage { NotificationDetailSlot(vm, nav, argOf(route)) }
            else -> DesktopConnectSlot(vm, nav)
        }
    }
}

// Full-width leaf: centres a 760dp reading column in the worksurface.
@Composable
private fun WidePage(content: @Composable () -> Unit) {
    // The outer box fills the worksurface with the page background, so the space beside the narrow
    // column is painted too.
    Box(Modifier.fillMaxSize().hxPageBackground(), contentAlignment = Alignment.TopCenter) {
        // The column is capped at 760dp. It gets narrower in smaller windows and is centred by the
        // outer TopCenter alignment.
        Box(
            Modifier.widthIn(max = 760.dp).fillMaxSize(),
            contentAlignment = Alignment.TopStart,
        ) { content() }
    }
}

/** A fixed list pane on the left and a live detail pane on the right. */
@Composable
private fun TwoPane(
    list: @Composable () -> Unit,
    detail: @Composable () -> Unit,
    // Key for the detail pane's cross-fade; the list pane stays mounted.
    detailKey: String,
) {
    // Colors are read once in composition for the divider colour.
    val colors = Hx.colors
    // The panes sit side by side, so the scaffold back button is suppressed inside them.
    CompositionLocalProvider(LocalHxShowBack provides false) {
        // The list pane is composed outside the AnimatedContent below, so changing detailKey
        // leaves the list's state in place.
        Row(Modifier.fillMaxSize()) {
            // LIST_WIDTH fixes the list at 440dp whatever the window size, so the detail pane
            // absorbs any resize.
            Box(Modifier.width(LIST_WIDTH).fillMaxHeight(), contentAlignment = Alignment.TopStart) {
                list()
            }
            // A 1dp hairline drawn as its own box separates the two panes.
            Box(Modifier.width(1.dp).fillMaxHeight().background(colors.hairline))
            // The detail pane paints its own page background.
            Box(
                Modifier.weight(1f).fillMaxHeight().hxPageBackground(),
                contentAlignment = Alignment.TopStart,
            ) {
                // A new detailKey fades the detail in over 160ms and the old one out over 90ms.
                // The key value itself is not used inside.
                AnimatedContent(
                    targetState = detailKey,
                    transitionSpec = {
                        fadeIn(animationSpec = tween(160)) togetherWith fadeOut(animationSpec = tween(90))
                    },
                    label = "paneDetail",
                ) { _ ->
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
                        // The detail is capped at 720dp and centred within the remaining width.
                        Box(
                            Modifier.widthIn(max = 720.dp).fillMaxSize(),
                            contentAlignment = Alignment.TopStart,
                        ) { detail() }
                    }
                }
            }
        }
    }
}

/**
 * Fills the detail pane with an idle state block that has a title and a message, and uses the
 * locations icon and a fixed test tag.
 */
@Composable
private fun PanePlaceholder(title: Copy, message: Copy) {
    // The huge padding keeps the centred block clear of the pane edges.
    Box(Modifier.fillMaxSize().padding(HxSpace.huge), contentAlignment = Alignment.Center) {
        // Both Copy values are resolved to text in composition, so the text follows a language
        // change.
        HxStateBlock(
            title = title.text(),
            message = message.text(),
            icon = HxIcons.locations,
            tone = HxTone.Idle,
            testTag = "desktop_pane_placeholder",
        )
    }
}

/**
 * Only routes that start with "locations/country/" give a code. Everything else returns null,
 * which triggers the selected-location fallback. The segment is split off before decoding, so an
 * encoded slash stays inside the code.
 */
private fun countryCodeOf(route: String): String? =
    route.takeIf { it.startsWith("locations/country/") }
        ?.substringAfterLast('/')
        ?.let { URLDecoder.decode(it, Charsets.UTF_8) }

/**
 * Takes everything after the last slash and percent-decodes it as UTF-8. "ticket/a%20b" gives "a
 * b", and a route with no slash decodes whole. URLDecoder also turns a plus sign into a space.
 */
private fun argOf(route: String): String =
    URLDecoder.decode(route.substringAfterLast('/'), Charsets.UTF_8)
