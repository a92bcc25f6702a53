package com.veldario.vpn.ui.account

/**
 * The reading at the centre of the ring: the displayed [number], its [numeric] value, the [unit],
 * and whether the reading is [locked].
 */
internal data class RingReading(

    val number: String?,

    val numeric: Double?,

    val unit: String,

    val locked: Boolean,

)
