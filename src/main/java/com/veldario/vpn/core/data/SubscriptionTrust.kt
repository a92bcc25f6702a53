package com.veldario.vpn.core.data

import com.veldario.vpn.brand.PANEL_SIGNING_KEYS
import com.veldario.vpn.core.network.VeldarioPanelAllowlist
import com.veldario.vpn.core.network.ServerClock
import com.veldario.vpn.core.network.SubscriptionSignatureV2
import com.veldario.vpn.core.network.V22Features

object SubscriptionTrust {
    /**
     * Decides whether a successful subscription answer can be trusted.
     *
     * An answer with a valid panel signature is marked as signed and carries the
     * app grant, server time and mirror list from the signature. An unsigned answer
     * is accepted only when neither [signedOnly] nor [strict] is set, the URL is on
     * the panel allowlist and every hop was listed; otherwise the import fails.
     */
    fun accept(
        url: String,
        auth: SubscriptionRequestAuth?,
        fetch: ManualSubscriptionFetch,
        signedOnly: Boolean = false,
        strict: Boolean = V22Features.current.subSigStrict,
        keys: List<String> = PANEL_SIGNING_KEYS,
    ): ManualSubscriptionFetch {
        val signed = verifyV2(
            auth = auth,
            status = fetch.status,
            bodySha256Hex = fetch.bodySha256Hex.orEmpty(),
            headers = fetch.capturedHeaders,
            keys = keys,
        )
        // A verified signature is accepted whatever signedOnly and strict say. Those flags only
        // restrict unsigned answers.
        if (signed != null) {
            return fetch.copy(
                signed = true,
                appGranted = signed.app,
                serverTimeSeconds = signed.serverTimeSeconds,
                mirrors = SubscriptionSignatureV2.parseMirrors(fetch.capturedHeaders["x-hexo-mirrors"]),
            )
        }
        // Any one of these rejects an unsigned answer. strict defaults to the feature flag, so
        // callers that pass nothing still follow it.
        if (signedOnly || strict || !VeldarioPanelAllowlist.isAllowedSubscriptionUrl(url) || !fetch.allHopsListed) {
            throw SubscriptionImportException(
                reason = SubscriptionImportErrorReason.UntrustedSource,
                message = "subscription answer is not signed by the panel",
            )
        }
        // Unsigned answers never grant the app and carry no mirrors, so nothing from their headers
        // is acted on.
        return fetch.copy(signed = false, appGranted = false, mirrors = emptyList())
    }

    /**
     * Decides how a refused subscription answer is reported.
     *
     * Without captured evidence the error is returned unchanged. A signed refusal,
     * or an unsigned one that would pass the same checks as [accept], keeps its
     * reason and status. Any other refusal is reported as an unreachable panel.
     */
    fun refusal(
        url: String,
        auth: SubscriptionRequestAuth?,
        error: SubscriptionImportException,
        signedOnly: Boolean = false,
        strict: Boolean = V22Features.current.subSigStrict,
        keys: List<String> = PANEL_SIGNING_KEYS,
    ): SubscriptionImportException {
        // Without captured evidence there is no signature to check, so the error passes through as
        // it is.
        val evidence = error.evidence ?: return error
        val signed = verifyV2(auth, evidence.status, evidence.bodySha256Hex, evidence.headers, keys) != null
        // Same rule as accept: the && chain binds tighter than ||, so a valid signature alone is
        // enough.
        val trusted = signed || !signedOnly && !strict &&
            VeldarioPanelAllowlist.isAllowedSubscriptionUrl(url) && evidence.allHopsListed
        // Only reason, status and message are passed on. A null message falls back to the reason's
        // name.
        if (trusted) return SubscriptionImportException(error.reason, error.httpStatus, error.message ?: error.reason.name)
        // No HTTP status is passed, so a refusal that is not trusted never reports its status as
        // the panel's.
        return SubscriptionImportException(
            reason = SubscriptionImportErrorReason.PanelUnreachable,
            message = "unsigned refusal (HTTP ${evidence.status}) from a host that is not ours",
        )
    }

    /**
     * Whether a signed answer that did not grant the app is worth retrying with a
     * corrected clock: the request carried an app header and its send time differs
     * from the panel's time by more than a day.
     */
    fun clockRetryWanted(auth: SubscriptionRequestAuth?, fetch: ManualSubscriptionFetch): Boolean {
        if (!fetch.signed || fetch.appGranted || auth?.appHeader == null) return false
        // 86_400 s is one day. Sent at 1_000_000 with server time 1_090_000 gives 90_000, so a
        // retry is wanted. Exactly one day is not.
        return kotlin.math.abs(fetch.serverTimeSeconds - auth.sentAtSeconds) > 86_400L
    }

    /**
     * Verifies the panel's v2 signature of an answer to the request described by [auth].
     * Returns null when there is no request auth or the signature does not verify.
     */
    private fun verifyV2(
        auth: SubscriptionRequestAuth?,
        status: Int,
        bodySha256Hex: String,
        headers: Map<String, String>,
        keys: List<String>,
    ): com.veldario.vpn.core.network.SubscriptionSignatureV2.Verified? {
        // Without auth there is no nonce or token to tie the signature to this request.
        auth ?: return null
        val verified = SubscriptionSignatureV2.verify(
            header = headers["x-hexo-sub-sig2"],
            nonce = auth.nonce,
            token = auth.token,
            status = status,
            bodySha256Hex = bodySha256Hex,
            headers = headers,
            keys = keys,
        ) ?: return null
        // A verified answer carries trustworthy server time; let the clock learn from it.
        ServerClock.learn(verified.serverTimeSeconds)
        return verified
    }
}
