package com.veldario.vpn.platform

import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.StringSelection
import java.awt.datatransfer.SystemFlavorMap
import java.awt.datatransfer.Transferable
import java.awt.datatransfer.UnsupportedFlavorException
import java.io.ByteArrayInputStream

/**
 * A [Transferable] that copies its text like a normal string and also offers the clipboard
 * marker formats in [FORMATS], each with a four-byte zero payload.
 */
internal class SensitiveSelection(text: String) : Transferable {
    private val plain = StringSelection(text)

    init {
        // Reading the lazy map registers the native formats before any flavor list is offered.
        markers // force one-time registration before the first offer
    }

    /**
     * Plain text flavors come first, so a reader asking for text still gets the string.
     */
    override fun getTransferDataFlavors(): Array<DataFlavor> =
        plain.transferDataFlavors + markers.keys

    override fun isDataFlavorSupported(flavor: DataFlavor): Boolean =
        plain.isDataFlavorSupported(flavor) || flavor in markers

    override fun getTransferData(flavor: DataFlavor): Any = when {
        plain.isDataFlavorSupported(flavor) -> plain.getTransferData(flavor)
        // Every marker flavor carries the same zero value.
        flavor in markers -> ByteArrayInputStream(DWORD_ZERO)
        else -> throw UnsupportedFlavorException(flavor)
    }

    companion object {
        /** The native clipboard format names offered as markers. */
        val FORMATS = listOf(
            "ExcludeClipboardContentFromMonitorProcessing",
            "CanIncludeInClipboardHistory",
            "CanUploadToCloudClipboard",
            "Clipboard Viewer Ignore",
        )

        /**
         * Four zero bytes form one 32-bit zero value.
         */
        private val DWORD_ZERO = ByteArray(4)

        /** Each format becomes an unencoded native flavor, registered with the system flavor map. */
        val markers: Map<DataFlavor, String> by lazy {
            // The lazy initializer runs once; if this cast throws, the next access tries again.
            val flavorMap = SystemFlavorMap.getDefaultFlavorMap() as SystemFlavorMap
            FORMATS.associate { win32Name ->
                val safe = win32Name.lowercase().replace(' ', '-')
                val flavor = DataFlavor("application/x-veldario-clip-$safe;class=java.io.InputStream", win32Name)
                // Both directions are mapped, so the flavor is exported under the native name and
                // read back as the same flavor.
                flavorMap.addUnencodedNativeForFlavor(flavor, win32Name)
                flavorMap.addFlavorForUnencodedNative(win32Name, flavor)
                flavor to win32Name
            }
        }
    }
}
