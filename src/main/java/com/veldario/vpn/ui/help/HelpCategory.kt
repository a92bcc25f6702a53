package com.veldario.vpn.ui.help

import androidx.compose.ui.graphics.vector.ImageVector
import com.veldario.vpn.ui.copy.Copy
import com.veldario.vpn.ui.design.HxIcons
import com.veldario.vpn.ui.design.AccountData
import com.veldario.vpn.ui.design.more
import com.veldario.vpn.ui.design.payment
import java.util.Locale

/**
 * A Help request category, with the key it is filed under in a ticket and the one used in a
 * problem report.
 */
enum class HelpCategory(
    val ticketKey: String,
    val reportKey: String,
) {
    Connection("connection", "connection"),
    Speed("speed", "speed"),
    Payment("billing", "billing"),
    Account("account", "account"),
    /**
     * Only Data reports under another entry's key, so a report cannot tell Data from Account.
     */
    Data("account_data", "account"),
    Other("other", "other");

    /**
     * Exhaustive when: a new entry will not compile without a label and an icon.
     */
    val label: Copy get() = when (this) {
        Connection -> HelpCopy.categoryConnection
        Speed -> HelpCopy.categorySpeed
        Payment -> HelpCopy.categoryPayment
        Account -> HelpCopy.categoryAccount
        Data -> HelpCopy.categoryData
        Other -> HelpCopy.categoryOther
    }
    val icon: ImageVector get() = when (this) {
        Connection -> HxIcons.connect
        Speed -> HxIcons.speed
        Payment -> HxIcons.payment
        Account -> HxIcons.account
        Data -> HxIcons.AccountData
        Other -> HxIcons.more
    }

    /**
     * Every ticketKey maps back to its own entry, so fromTicket(c.ticketKey) returns c; Locale.US
     * keeps lowercasing stable under a Turkish device locale.
     */
    companion object {
        // Normalise case + separators so "VPN", "Data-Request" map too; anything we do not
        // recognise yields null.
        fun fromTicket(raw: String): HelpCategory? = when (
            raw.trim().lowercase(Locale.US).replace('-', '_')
        ) {
            "connection", "vpn", "connect", "network" -> Connection
            "speed", "latency", "quality" -> Speed
            "payment", "wallet", "billing", "subscription", "renewal", "receipt", "service" -> Payment
            "account", "auth", "login" -> Account
            "privacy", "data_deletion", "data_request", "account_data" -> Data
            "other" -> Other
            else -> null
        }
    }
}
