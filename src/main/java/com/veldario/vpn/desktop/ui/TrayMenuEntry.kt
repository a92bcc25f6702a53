package com.veldario.vpn.desktop.ui

sealed interface TrayMenuEntry {
    /** A clickable or disabled menu item. */
    data class Item(
        val label: String,
        val enabled: Boolean = true,
        val onClick: () -> Unit,
    ) : TrayMenuEntry {
        // The click handler is left out of equality and hashing.
        override fun equals(other: Any?): Boolean =
            other is Item && other.label == label && other.enabled == enabled

        /**
         * Hashes only the fields equals compares, so Items that differ only in onClick are equal
         * and hash alike.
         */
        override fun hashCode(): Int = label.hashCode() * 31 + enabled.hashCode()
    }

    /** A visual divider between groups of items. */
    data object Separator : TrayMenuEntry
}
