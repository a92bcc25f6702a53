package com.veldario.vpn.core.vpn

/**
 * Enum comparison follows declaration order: LOW < MID < HIGH.
 */
enum class DeviceTier {
    /** Memory-starved device. */
    LOW,
    /** The default tier. */
    MID,
    /** A device with generous heap and physical memory. */
    HIGH,
}
