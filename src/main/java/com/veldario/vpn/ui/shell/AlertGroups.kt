package com.veldario.vpn.ui.shell

/**
 * Alert keys and the display names passed along with them when subscription
 * alerts are scheduled.
 */
class AlertGroups(
    val keys: Map<String, String> = emptyMap(),
    val names: Map<String, String> = emptyMap(),
) {
    /**
     * Equal by map contents, not identity; hashCode mixes the same two maps to match.
     */
    override fun equals(other: Any?): Boolean =
        other is AlertGroups && other.keys == keys && other.names == names

    override fun hashCode(): Int = keys.hashCode() * 31 + names.hashCode()

    /**
     * Shows counts only.
     */
    override fun toString(): String = "AlertGroups(${keys.size} rows, ${names.size} names)"
}
