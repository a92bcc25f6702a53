/*
 * Tests DataStoreLocalAppPreferences against a temporary folder. Values saved by one store must be
 * read by a second store opened on a copy of that folder. Unset keys must give their defaults, and
 * some inputs are normalised or refused. The broadcast seen-id set is trimmed of blanks and
 * bounded through boundedSeenIds.
 */
package com.veldario.vpn.core.data

import com.veldario.vpn.core.model.FinalMaskMode
import com.veldario.vpn.core.model.SiteRulesMode
import com.veldario.vpn.platform.Context
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

class DataStoreLocalAppPreferencesTest {
    private val dir = Files.createTempDirectory("prefs").toFile()

    @Test
    fun `saved preferences are read back from the file at the next start`() = runBlocking {
        val prefs = DataStoreLocalAppPreferences(Context(dir))
        prefs.acceptVpnDisclosure()
        // Saved with spaces and a capital letter; read back below as dark.
        prefs.saveThemeMode(" Dark ")
        // A lower-case code is read back as DE.
        prefs.toggleFavoriteCountry("de")
        // Expected to be trimmed, deduplicated and cleared of the blank entry, leaving only
        // a.example.
        prefs.saveSiteRules(SiteRulesMode.Bypass, listOf(" a.example ", "a.example", ""), emptyList())
        prefs.saveManualPin("sub-1", "route-1")
        // The later pin replaces the earlier one: subscription sub-2 with a null route key.
        prefs.saveManualPin("sub-2", null)
        prefs.saveFinalMaskMode(FinalMaskMode.Control)
        prefs.saveStreamingAppProfile("app.one", "sub-1")
        // The path is read back trimmed, and version 42 is kept.
        prefs.savePendingInstall(" /tmp/update.bin ", 42)
        val installId = prefs.ensureInstallId()

        // A copy of the data folder stands for the next start: a second store reads the file.
        val copy = Files.createTempDirectory("prefs-restart").toFile()
        dir.copyRecursively(copy, overwrite = true)
        val again = DataStoreLocalAppPreferences(Context(copy))
        assertTrue(again.vpnDisclosureAccepted.first())
        assertEquals("dark", again.themeMode.first())
        assertEquals(setOf("DE"), again.favoriteCountries.first())
        assertEquals(SiteRulesMode.Bypass, again.siteRulesMode.first())
        assertEquals(listOf("a.example"), again.siteRulesBypassList.first())
        assertEquals("sub-2", again.manualPinnedSubscriptionId.first())
        assertNull(again.manualPinnedRouteKey.first())
        assertEquals(FinalMaskMode.Control, again.finalMaskMode.first())
        assertEquals(mapOf("app.one" to "sub-1"), again.streamingAppProfiles.first())
        assertEquals("/tmp/update.bin", again.pendingInstallApkPath.first())
        assertEquals(42, again.pendingInstallVersionCode.first())
        // ensureInstallId on the second store returns the stored id and does not make a new one.
        assertEquals(installId, again.ensureInstallId())
        assertEquals(installId, again.installId.first())
    }

    @Test
    fun `unset keys read their defaults and unsupported values are not stored`() = runBlocking {
        val prefs = DataStoreLocalAppPreferences(Context(dir))
        // sometimes is not an accepted QUIC mode, so QUIC_MODE_AUTO still reads back. The asserts
        // expect the language tag de and the theme sepia to read back null in the same way.
        prefs.saveQuicMode("sometimes")
        prefs.saveAppLanguageTag("de")
        prefs.saveThemeMode("sepia")
        // Toggling fr and then FR cancels out, so toggling matches country codes without regard to
        // case.
        prefs.toggleFavoriteCountry("fr")
        prefs.toggleFavoriteCountry("FR")
        assertEquals(QUIC_MODE_AUTO, prefs.quicMode.first())
        assertNull(prefs.appLanguageTag.first())
        assertNull(prefs.themeMode.first())
        assertEquals(emptySet(), prefs.favoriteCountries.first())
        // Defaults read from an empty store: final mask on, smart routing on, kill switch off,
        // site rules Off and pending version code 0.
        assertTrue(prefs.finalMaskEnabled.first())
        assertTrue(prefs.iranSmartRouting.first())
        assertFalse(prefs.vpnKillSwitchEnabled.first())
        assertEquals(SiteRulesMode.Off, prefs.siteRulesMode.first())
        assertEquals(0, prefs.pendingInstallVersionCode.first())
    }

    @Test
    fun `seen ids grow without live ids and drop ids that left the feed at the cap`() = runBlocking {
        val prefs = DataStoreLocalAppPreferences(Context(dir))
        prefs.markBroadcastNotified("a")
        // Ids are trimmed, and a blank id is ignored.
        prefs.markBroadcastNotified(" b ")
        prefs.markBroadcastNotified("  ")
        assertEquals(setOf("a", "b"), prefs.broadcastNotifiedIds.first())
        // With cap 2 and only a still live, b is dropped to make room for c.
        assertEquals(setOf("a", "c"), boundedSeenIds(setOf("a", "b"), liveIds = setOf("a"), newId = "c", cap = 2))
        // With liveIds null nothing is dropped, so the set grows past the cap to three ids.
        assertEquals(setOf("a", "b", "c"), boundedSeenIds(setOf("a", "b"), liveIds = null, newId = "c", cap = 2))
    }
}
