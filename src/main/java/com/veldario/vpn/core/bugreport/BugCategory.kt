/*
 * Pairs each bug report category with its wire string and looks categories up by that string.
 */
package com.veldario.vpn.core.bugreport

/** Bug report categories with their wire values. */
enum class BugCategory(val wire: String) {
    CantConnect("cant_connect"),
    Slow("slow"),
    Disconnects("disconnects"),
    AppCrash("app_crash"),
    Update("update"),
    Account("account"),
    Other("other"),

    Payment("payment");

    companion object {
        /**
         * Input is trimmed before matching, so " slow " finds Slow; null or unmatched input
         * returns null.
         */
        fun fromWire(value: String?): BugCategory? = entries.firstOrNull { it.wire == value?.trim() }
    }
}
