/*
 * Reads clipboard text, either raw or narrowed to an import link.
 */
package com.veldario.vpn.ui.onboarding

import com.veldario.vpn.core.network.serviceImportReferenceForSubmit
import com.veldario.vpn.platform.Clipboard
import com.veldario.vpn.platform.Context

internal object ClipboardLinks {
    fun readText(context: Context): String? = Clipboard.readText()

    /**
     * Returns null for an empty clipboard, otherwise whatever serviceImportReferenceForSubmit
     * yields for the text.
     */
    fun peekAcceptedLink(context: Context): String? =
        Clipboard.readText()?.let(::serviceImportReferenceForSubmit)
}
