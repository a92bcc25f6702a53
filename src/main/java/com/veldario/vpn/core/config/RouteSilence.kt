package com.veldario.vpn.core.config

import com.veldario.vpn.core.cache.ConfigHealthStat

/**
 * Единое определение «маршрут несомненно мёртв» по статистике здоровья конфига.
 */
public object RouteSilence {
    /** Сколько TUN-пруф защищает конфиг от списания (3 ч). */
    public const val TUN_PROOF_KEEPS_MS: Long = 3 * 60 * 60 * 1000L

    /** Число проб, начиная с которого конфиг без свежего TUN-пруфа считается недостижимым. */
    public const val MIN_SILENT_PROBES: Int = 2

    /**
     * Конфиг недостижим, если у него нет свежего TUN-пруфа (моложе `TUN_PROOF_KEEPS_MS`;
     * метка из будущего свежей не считается) и набралось не меньше `MIN_SILENT_PROBES` проб.
     */
    public fun drawnUnreachable(stat: ConfigHealthStat?, nowMillis: Long): Boolean {
        // A missing stat never counts as unreachable.
        if (stat == null) return false
        val proofAge = nowMillis - stat.lastTunVerifiedAt
        // Zero means never proven; a timestamp ahead of now gives a negative age, which is not
        // fresh.
        val hasFreshProof = stat.lastTunVerifiedAt > 0L &&
            proofAge in 0L until TUN_PROOF_KEEPS_MS
        // Example: proof 4 h old, 2 probes: unreachable.
        return !hasFreshProof && stat.probeAttempts >= MIN_SILENT_PROBES
    }
}
