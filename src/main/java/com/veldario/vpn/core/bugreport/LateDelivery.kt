package com.veldario.vpn.core.bugreport

/**
 * A queued report that was delivered later, with the receipt fields it came
 * back with. [threadId] is null when no support-inbox thread is known.
 */
public data class LateDelivery(
    val id: String,
    val ticketRef: String?,
    val botLink: String?,
    val threadId: String? = null,
)
