package com.veldario.vpn.core.bugreport

/**
 * One HTTP response as the report transport sees it. A [code] of 0 is retried
 * like a server error. [retryAfterSeconds] is the server's requested delay, if any.
 */
data class HttpAnswer(
    val code: Int,
    val body: String = "",
    val retryAfterSeconds: Long? = null,
)
