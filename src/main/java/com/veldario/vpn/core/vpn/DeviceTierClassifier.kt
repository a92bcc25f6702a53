package com.veldario.vpn.core.vpn

import com.veldario.vpn.platform.Context
import java.lang.management.ManagementFactory

/**
 * Classifies the device into a [DeviceTier] from its memory facts: the
 * per-process memory class and the total physical memory.
 */
object DeviceTierClassifier {
    /** The default tier. */
    val DEFAULT: DeviceTier = DeviceTier.MID

    /** A memory class below this (MiB) marks the device LOW. */
    private const val LOW_MEMORY_CLASS_MB = 128

    /** A memory class at or above this (MiB) is one of the two HIGH conditions. */
    private const val HIGH_MEMORY_CLASS_MB = 256

    /** Total RAM below 2 GiB marks the device LOW. */
    private const val LOW_TOTAL_MEM_BYTES: Long = 2L shl 30

    /** Total RAM at or above 5 GiB is the other HIGH condition: both the heap
     *  and the physical RAM must be generous before a device is called HIGH. */
    private const val HIGH_TOTAL_MEM_BYTES: Long = 5L shl 30

    /**
     * Pure classifier. `memoryClassMb <= 0` and `totalMemBytes <= 0` mean the fact
     * is unknown and contributes nothing. Any LOW signal wins; HIGH needs both
     * signals to be generous; everything else is MID.
     */
    fun classify(
        isLowRamDevice: Boolean,
        memoryClassMb: Int,
        totalMemBytes: Long,
    ): DeviceTier = when {
        isLowRamDevice -> DeviceTier.LOW
        // The range starts at 1, so an unknown (≤ 0) value never reads as LOW. For example, 96
        // gives LOW, and 0 is skipped.
        memoryClassMb in 1 until LOW_MEMORY_CLASS_MB -> DeviceTier.LOW
        totalMemBytes in 1 until LOW_TOTAL_MEM_BYTES -> DeviceTier.LOW
        // An unknown 0 can't meet either threshold, so a device with a missing fact is MID at
        // best, never HIGH.
        memoryClassMb >= HIGH_MEMORY_CLASS_MB && totalMemBytes >= HIGH_TOTAL_MEM_BYTES ->
            DeviceTier.HIGH
        else -> DeviceTier.MID
    }

    /**
     * Classifies using the JVM's `com.sun.management` total-memory figure and the
     * process max heap (`Runtime.maxMemory()`) as the memory class. If the total
     * memory can't be read, it contributes `0` (unknown) rather than crashing.
     */
    fun fromContext(context: Context): DeviceTier {
        val osMetrics = runCatching {
            ManagementFactory.getOperatingSystemMXBean()
                as com.sun.management.OperatingSystemMXBean
        }.getOrNull()
        // A missing bean or a failed read both become 0, which classify treats as unknown.
        val probeTotalMem = runCatching { osMetrics?.totalMemorySize }.getOrNull() ?: 0L
        // The max heap stands in for the memory class. For example, a 512 MiB heap reads as 512,
        // so the tier is HIGH only with total RAM ≥ 5 GiB.
        val maxHeapMb = (Runtime.getRuntime().maxMemory() / (1024L * 1024L))
            .toInt()
            .coerceAtLeast(0)
        // The low-RAM flag is always false here, so only the two memory figures can mark the
        // device LOW.
        return classify(false, maxHeapMb, probeTotalMem)
    }

}
