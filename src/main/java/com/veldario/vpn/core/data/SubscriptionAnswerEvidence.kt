/*
 * Bundles a response status, body SHA-256 hex digest, headers and hop-listing flag.
 */
package com.veldario.vpn.core.data

data class SubscriptionAnswerEvidence(
    val status: Int,
    val bodySha256Hex: String,
    val headers: Map<String, String>,
    val allHopsListed: Boolean,
)
