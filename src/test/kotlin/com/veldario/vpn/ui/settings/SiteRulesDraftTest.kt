/*
 * Walks a site-rules draft through its steps, each called on the draft the previous step returned.
 * The steps are setting the mode, typing input, adding it, adding or clearing presets, confirming
 * or declining sites that need the VPN, and applying. The shared bypass draft starts from OFF
 * settings switched to Bypass mode.
 */
package com.veldario.vpn.ui.settings

import com.veldario.vpn.core.model.SiteRulesMode
import com.veldario.vpn.core.vpn.SiteRuleError
import com.veldario.vpn.core.vpn.SiteRulePresets
import com.veldario.vpn.ui.shell.SiteRulesSettings
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertSame
import kotlin.test.assertTrue

class SiteRulesDraftTest {
    private val bypass = SiteRulesDraft(SiteRulesSettings.OFF).withMode(SiteRulesMode.Bypass)

    @Test
    fun `a pasted link is added by its host and a bad entry stays in the box with its refusal`() {
        val draft = bypass.withInput("https://www.Example.com/a?b=1  1.2.3").add()
        assertEquals(listOf("domain:example.com"), draft.bypassList)
        assertEquals("1.2.3", draft.input)
        assertEquals(SiteRuleError.BadIp, draft.feedback!!.errors.single().error)
        assertTrue(draft.changed)
        // The same host again is a duplicate, not a second entry.
        assertEquals(1, draft.withInput("example.com").add().feedback!!.duplicates)
    }

    @Test
    fun `off mode and foreign presets leave the draft unchanged`() {
        val typed = SiteRulesDraft(SiteRulesSettings.OFF).withInput("example.com")
        // In OFF mode, add returns the very same draft, and the typed input is left in it.
        assertSame(typed, typed.add())
        val onlyPreset = SiteRulePresets.forMode(SiteRulesMode.OnlyListed, hasBot = false).first()
        // A preset for OnlyListed mode is refused by a Bypass draft, which stays the same object.
        assertSame(bypass, bypass.addPreset(onlyPreset))
    }

    @Test
    fun `a preset covers later entries under it and clears back to nothing`() {
        val ir = SiteRulePresets.BYPASS.first { it.id == "ir" }
        val withIr = bypass.addPreset(ir)
        assertTrue(withIr.hasPreset(ir))
        val covered = withIr.withInput("bank.ir").add()
        // A subdomain under the preset's domain is not added; the feedback lists it as covered
        // instead.
        assertEquals(listOf("domain:ir"), covered.bypassList)
        assertEquals("domain:bank.ir", covered.feedback!!.covered.single().entry)
        // After clear, the draft no longer reports the preset.
        assertFalse(withIr.clear().hasPreset(ir))
    }

    @Test
    fun `a site that needs the VPN is dropped when the prompt is declined`() {
        // One of the two sites waits in pendingNeedsVpn instead of the bypass list. Declining
        // drops it, while confirming adds both sites.
        val draft = bypass.withInput("chatgpt.com example.com").add()
        assertEquals(listOf("domain:chatgpt.com"), draft.pendingNeedsVpn)
        assertEquals(listOf("domain:example.com"), draft.declineNeedsVpn().bypassList)
        assertEquals(2, draft.confirmNeedsVpn().bypassList.size)
    }

    @Test
    fun `only-listed mode cannot be applied empty and applying resets changed`() {
        val only = bypass.withMode(SiteRulesMode.OnlyListed)
        // OnlyListed mode with nothing listed cannot be applied.
        assertFalse(only.canApply)
        val filled = only.withInput("example.com").add()
        assertTrue(filled.canApply)
        // Applying clears the changed flag that the add set.
        assertFalse(filled.applied().changed)
    }
}
