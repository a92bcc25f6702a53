package com.veldario.vpn.ui.globe

/**
 * Test tags of the globe.
 */
object GlobeTags {
    /**
     * Tests find nodes by these strings; renaming one breaks those lookups.
     */
    const val Scope = "globe_scope"
    const val Framing = "globe_framing"
}
