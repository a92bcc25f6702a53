package com.veldario.vpn.core.config

/**
 * Элемент пикера стран: страна, её лучший конфиг и сводка по здоровью конфигов в ней.
 */
public data class LocationOption(
    val country: Country,
    /** Number of configs available in this country. */
    val configCount: Int,
    /** Id of the best-ranked subscription in this country. */
    val bestSubscriptionId: String,
    /**
     * Subscription ids in the country, best first, `bestSubscriptionId` included.
     */
    val rankedSubscriptionIds: List<String>,
    /** Задержка лучшего конфига, если известна. */
    val bestLatencyMs: Long?,
    /** false — страна недоступна для выбора. */
    val available: Boolean = true,
    /** true — лучший конфиг страны не подтверждён. */
    val bestUnverified: Boolean = false,
    /**
     * Last TUN verification time for this country (0 = never proven).
     */
    val lastTunVerifiedAt: Long = 0L,
    /**
     * Ranking value of the country's best config; `null` when there is none to show.
     */
    val rankingLatencyMs: Long? = null,
    /**
     * Health grade used for the picker/status color of this flag.
     */
    val healthGrade: LocationHealthGrade = LocationHealthGrade.Unknown,
)
