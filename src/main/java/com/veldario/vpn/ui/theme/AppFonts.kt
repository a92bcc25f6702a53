/*
 * Holds one shared Compose font resolver and preloads vazirmatnFontFamily at each weight in the
 * list, so those fonts are resolved before text needs them; warmed records that a pass has
 * finished.
 */
package com.veldario.vpn.ui.theme

import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontSynthesis
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.font.createFontFamilyResolver

object AppFonts {
    /**
     * Built on the first read of resolver, not when AppFonts itself loads.
     */
    private val resolverLazy = lazy { createFontFamilyResolver() }

    val resolver: FontFamily.Resolver
        get() = resolverLazy.value

    /**
     * Volatile so a write from the warming thread is visible to readers on other threads.
     */
    @Volatile
    var warmed: Boolean = false
        private set

    // Resolves every used weight once up front; failures are ignored.
    fun warmUp() {
        if (warmed) return
        weights.forEach { weight ->
            runCatching {
                resolver.resolve(vazirmatnFontFamily, weight, FontStyle.Normal, FontSynthesis.All).value
            }
        }
        // Set even if some weights failed, so later calls return at once.
        warmed = true
    }

    private val weights = listOf(
        FontWeight.Normal,
        FontWeight.Medium,
        FontWeight.SemiBold,
        FontWeight.Bold,
        FontWeight.ExtraBold,
        FontWeight.Black,
    )
}
