package com.veldario.vpn.ui.shell

/**
 * emptyList() is read-only, so entries can only be added in source.
 */
object ScreenSlots {
  /** Legacy non-root stack entries; currently none. */
  val legacyRoutes: List<String> = emptyList()
}
