/*
 * ONE IMMUTABLE THREAD MESSAGE. DELIVERY DEFAULTS TO SENT, AND AGEMILLIS MAY BE NULL.
 */
package com.veldario.vpn.ui.help

import androidx.compose.runtime.Immutable

@Immutable
data class ThreadMessage(
    val id: String,
    val author: ThreadAuthor,
    val text: String,
    val ageMillis: Long?,
    val delivery: ThreadDelivery = ThreadDelivery.Sent,
)
