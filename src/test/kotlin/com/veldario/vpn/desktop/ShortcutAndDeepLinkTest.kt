/*
 * Drives the desktop keyboard-shortcut and deep-link handlers against a real VeldarioAppViewModel
 * built on a temporary data folder. Each test gets a view model from viewModel, pairs it with a
 * ShellNavigator and a BackDispatcher, and feeds synthetic KeyEvents or link strings to
 * handleShortcut and handleDeepLink. The tests check the returned Boolean, which says whether the
 * key or link was taken, and then the route, overlay or pending field it changed. Every view model
 * is recorded in models so tearDown can cancel its scope, and tearDown also resets the global
 * DesktopInput.textFieldFocused flag that one test sets. The locked variant holds a mandatory
 * update, so shortcuts can also be checked under that lock.
 */
package com.veldario.vpn.desktop

import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.lifecycle.viewModelScope
import com.veldario.vpn.brand.AppBrand
import com.veldario.vpn.core.data.DataStoreLocalAppPreferences
import com.veldario.vpn.core.data.SampleVeldarioRepository
import com.veldario.vpn.core.network.serviceImportReferenceForSubmit
import com.veldario.vpn.core.update.AppLatestVersion
import com.veldario.vpn.core.update.UpdateVerdict
import com.veldario.vpn.core.vpn.VpnConnectionPhase
import com.veldario.vpn.core.vpn.VpnConnectionSnapshot
import com.veldario.vpn.platform.BackDispatcher
import com.veldario.vpn.platform.Context
import com.veldario.vpn.platform.DesktopInput
import com.veldario.vpn.ui.shell.AppDestination
import com.veldario.vpn.ui.shell.ShellNavigator
import com.veldario.vpn.ui.shell.ShellOverlay
import com.veldario.vpn.ui.shell.VeldarioAppViewModel
import com.veldario.vpn.ui.shell.updateLocked
import java.net.URLEncoder
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** Keys and links reach the handlers on the window's thread, as in the app; Dispatchers.Main is left as it is. */
@OptIn(InternalComposeUiApi::class)
class ShortcutAndDeepLinkTest {
    /**
     * Links below are built with the current brand's scheme rather than a fixed literal.
     */
    private val scheme = AppBrand.current.scheme
    /**
     * Every view model created by viewModel is added here; otherwise its coroutines would keep
     * running after the test ends.
     */
    private val models = mutableListOf<VeldarioAppViewModel>()

    @AfterTest
    fun tearDown() {
        // Cancelling each viewModelScope stops that model's coroutines before the next test
        // starts.
        models.forEach { it.viewModelScope.cancel() }
        // DesktopInput.textFieldFocused is process-wide state, so a value left set here would
        // change how later tests handle Ctrl+V.
        DesktopInput.textFieldFocused = false
    }

    /**
     * Blocks the calling test thread until block completes, with block dispatched on
     * Dispatchers.Main.
     */
    private fun onWindowThread(block: suspend CoroutineScope.() -> Unit) = runBlocking(Dispatchers.Main, block)

    /** The real view model on a fresh data folder; [locked] gives it a pending mandatory update. */
    private suspend fun viewModel(locked: Boolean = false): VeldarioAppViewModel {
        // Each call gets its own temporary folder, so preferences written by one view model are
        // never seen by another.
        val context = Context(Files.createTempDirectory("vm").toFile())
        // An update verdict with both available and forceUpdate true; it is what makes
        // updateLocked become true once a check applies it.
        val mandatory = UpdateVerdict(
            available = true,
            forceUpdate = true,
            latest = AppLatestVersion(available = true, versionCode = 9_999, apkUrl = "https://app.vpnvendor.example/app.exe"),
        )
        // selfUpdateEnabled follows locked, so only the locked variant acts on updateCheck. Plan
        // loading returns null, clearing does nothing, route stats are empty and background sync
        // is off.
        val vm = VeldarioAppViewModel(
            context,
            SampleVeldarioRepository(),
            DataStoreLocalAppPreferences(context),
            statusFlow = MutableStateFlow(VpnConnectionSnapshot(VpnConnectionPhase.Disconnected)),
            loadPlan = { null },
            clearPlan = {},
            routeStatsSource = { emptyMap() },
            selfUpdateEnabled = locked,
            updateCheck = { mandatory },
            backgroundSync = false,
        ).also { models += it }
        // checkNow applies the mandatory verdict. The assertion that follows fails the test early
        // if the lock state does not match what was asked for.
        if (locked) vm.update.checkNow()
        assertEquals(locked, vm.updateLocked)
        return vm
    }

    /**
     * A key-down event with Ctrl set only when ctrl is true; every other modifier keeps its
     * default.
     */
    private fun down(key: Key, ctrl: Boolean = false) = KeyEvent(key, KeyEventType.KeyDown, isCtrlPressed = ctrl)

    @Test
    fun shortcutsNavigateAndReportWhetherTheyTookTheKey() = onWindowThread {
        val vm = viewModel()
        val nav = ShellNavigator(vm)
        val back = BackDispatcher()
        // Each pair is a Ctrl+digit key and the route expected after pressing it. The list ends
        // with Key.One, so the navigator is left on connect.
        val sections = listOf(Key.Two to "locations", Key.Three to "account", Key.Four to "account/settings", Key.Five to "account/help", Key.One to "connect")
        for ((key, route) in sections) {
            assertTrue(handleShortcut(down(key, ctrl = true), vm, nav, back))
            assertEquals(route, nav.currentRoute)
        }
        // Ctrl+K is taken and lands on locations, which the Space and Escape checks below start
        // from.
        assertTrue(handleShortcut(down(Key.K, ctrl = true), vm, nav, back))
        assertEquals("locations", nav.currentRoute)
        // Key-up, an unhandled Ctrl combination and a plain letter all pass through.
        assertFalse(handleShortcut(KeyEvent(Key.One, KeyEventType.KeyUp, isCtrlPressed = true), vm, nav, back))
        assertFalse(handleShortcut(down(Key.A, ctrl = true), vm, nav, back))
        assertFalse(handleShortcut(down(Key.A), vm, nav, back))
        // Paste goes to a focused text field, and an empty clipboard opens nothing.
        DesktopInput.textFieldFocused = true
        // With a text field focused, Ctrl+V is reported as not taken, so the key is left to the
        // field.
        assertFalse(handleShortcut(down(Key.V, ctrl = true), vm, nav, back))
        DesktopInput.textFieldFocused = false
        assertFalse(handleShortcut(down(Key.V, ctrl = true), vm, nav, back))
        // A null overlay shows that the unfocused Ctrl+V opened no import overlay either.
        assertNull(vm.overlay)
        // Space connects only on the connect route.
        assertFalse(handleShortcut(down(Key.Spacebar), vm, nav, back))
        // F5 is taken on any route.
        assertTrue(handleShortcut(down(Key.F5), vm, nav, back))
        // Escape: first a claimed back handler, then the navigator, then nothing.
        var claimed = 0
        // The entry counts its calls. Escape reaches it before the navigator, so claimed becomes 1
        // while the route stays locations.
        back.add(back.newEntry { claimed++ })
        assertTrue(handleShortcut(down(Key.Escape), vm, nav, back))
        assertEquals(1, claimed)
        assertEquals("locations", nav.currentRoute)
        // A dispatcher with no entries lets Escape go to the navigator, which moves from locations
        // back to connect. A second Escape on connect returns false, and after that Space is taken
        // because the route is connect.
        val plain = BackDispatcher()
        assertTrue(handleShortcut(down(Key.Escape), vm, nav, plain))
        assertEquals("connect", nav.currentRoute)
        assertFalse(handleShortcut(down(Key.Escape), vm, nav, plain))
        assertTrue(handleShortcut(down(Key.Spacebar), vm, nav, plain))
    }

    @Test
    fun anUpdateLockSwallowsNavigationShortcuts() = onWindowThread {
        val vm = viewModel(locked = true)
        val nav = ShellNavigator(vm)
        var claimed = 0
        val back = BackDispatcher().apply { add(newEntry { claimed++ }) }
        // Under the lock, Ctrl+3 is still reported as taken, but the route stays on connect.
        assertTrue(handleShortcut(down(Key.Three, ctrl = true), vm, nav, back))
        assertEquals("connect", nav.currentRoute)
        // An unhandled Ctrl combination passes through under the lock as it does without one.
        assertFalse(handleShortcut(down(Key.A, ctrl = true), vm, nav, back))
        assertTrue(handleShortcut(down(Key.F5), vm, nav, back))
        // Escape still reaches the claimed back entry under the lock, so claimed goes from 0 to 1.
        assertTrue(handleShortcut(down(Key.Escape), vm, nav, back))
        assertEquals(1, claimed)
        // Space is not taken while locked, even though the route is connect.
        assertFalse(handleShortcut(down(Key.Spacebar), vm, nav, back))
        // A connect link still counts as handled, but navigates nowhere.
        assertTrue(handleDeepLink(vm, "$scheme://connect"))
        assertTrue(vm.navigationRequests.isEmpty())
    }

    @Test
    fun deepLinksReachTheirHandlers() = onWindowThread {
        val vm = viewModel()
        // The token is 40 characters, and the auth handler stores it unchanged in
        // pendingSessionToken.
        val session = "s".repeat(40)
        assertTrue(handleDeepLink(vm, "$scheme://auth?token=$session"))
        assertEquals(session, vm.pendingSessionToken)

        val emailToken = "e".repeat(20)
        assertTrue(handleDeepLink(vm, "$scheme://verify-email?token=$emailToken"))
        assertEquals(emailToken, vm.pendingEmailVerificationToken)

        // serviceImportReferenceForSubmit returns a nullable reference, hence the !!. The
        // reference is URL-encoded into the url parameter, and the overlay compares equal to the
        // unencoded value, which shows the handler decodes it.
        val reference = serviceImportReferenceForSubmit("https://panel.veldario.com/sub/abc123")!!
        assertTrue(handleDeepLink(vm, "$scheme://add?url=" + URLEncoder.encode(reference, Charsets.UTF_8)))
        assertEquals(ShellOverlay.Import(reference), vm.overlay)

        // A renew link does two things: it stores the subscription id and queues an
        // AppDestination.Renew with the same id.
        assertTrue(handleDeepLink(vm, "$scheme://renew?subscription_id=sub-1"))
        assertEquals("sub-1", vm.renewSubscriptionId)
        assertTrue(AppDestination.Renew("sub-1") in vm.navigationRequests)

        // Without the update lock, the same connect link queues AppDestination.Connect, unlike in
        // anUpdateLockSwallowsNavigationShortcuts.
        assertTrue(handleDeepLink(vm, "$scheme://connect"))
        assertTrue(AppDestination.Connect in vm.navigationRequests)

        // A link that does not use the app's scheme is reported as not handled.
        assertFalse(handleDeepLink(vm, "https://example.com/"))
    }
}
