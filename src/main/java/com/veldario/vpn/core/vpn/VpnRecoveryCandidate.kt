package com.veldario.vpn.core.vpn

/**
 * candidateId is matched against tried ids, and subscriptionId decides eligibility.
 */
data class VpnRecoveryCandidate(
    val candidateId: String,
    val subscriptionId: String,
    /** Группа серверов подписки; "" — группа не задана. */
    val serviceGroupId: String = "",
    /** Кандидат последней надежды: в выбор идёт ТОЛЬКО при жёстком отказе. */
    val lastResort: Boolean = false,
)
