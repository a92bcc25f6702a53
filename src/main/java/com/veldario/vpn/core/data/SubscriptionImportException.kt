package com.veldario.vpn.core.data

/**
 * Ошибка импорта подписки. [reason] — стабильная причина, [httpStatus] —
 * HTTP-код ответа источника, если он вообще был получен.
 */
class SubscriptionImportException(
    val reason: SubscriptionImportErrorReason,
    val httpStatus: Int? = null,
    message: String = reason.name,
    internal val evidence: SubscriptionAnswerEvidence? = null,
) : Exception(message)
