package com.veldario.vpn.ui.onboarding

import com.veldario.vpn.ui.shell.AppDestination
import com.veldario.vpn.ui.shell.ShellNavigator

/**
 * Holds where the next import came from, so the Import destination can label
 * its sheet correctly across the navigation gap.
 */
object ImportHandoff {

    private var next: ImportSource? = null

    /**
     * Arms the handoff with [source] when a [link] is given (clears it otherwise)
     * and opens the Import destination with the optional [link].
     */
    fun open(nav: ShellNavigator, link: String?, source: ImportSource) {
        // A blank link is armed with nothing, because take() reports Typed for it whatever was
        // armed.
        next = if (link.isNullOrBlank()) null else source
        nav.go(AppDestination.Import(link))
    }

    /**
     * Consumes the armed source for the Import entry carrying [link]. A blank
     * [link] always counts as [ImportSource.Typed]; otherwise the armed source is
     * used, falling back to [ImportSource.Bot] when nothing was armed.
     */
    fun take(link: String?): ImportSource {
        val armed = next
        // Cleared on every read, so a later Import entry that skipped open() falls back to Bot.
        next = null
        return if (link.isNullOrBlank()) ImportSource.Typed else armed ?: ImportSource.Bot
    }
}
