package com.veldario.vpn.core.network

import java.net.URI
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.Locale
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Verifies and signs SubscriptionSignatureV2.
 * Responses carry an ECDSA P-256 signature (X-Hexo-Sub-Sig2) over a canonical message built from a
 * per-request nonce, a timestamp, the link token, the status, the body hash and a fixed set of response
 * headers; requests carry an HMAC app header (X-Hexo-App). Several pinned keys may be accepted at once.
 */
object SubscriptionSignatureV2 {

    /** Signed header field names, in canonical order. */
    val SIGNED_HEADERS: List<String> = listOf(
        "subscription-userinfo",
        "profile-title",
        "announce",
        "support-url",
        "x-hexo-mirrors",
    )

    /** Headers captured per response: the signed ones plus both signature headers. */
    val CAPTURED_HEADERS: List<String> = SIGNED_HEADERS + listOf("x-hexo-sub-sig2", "x-hexo-sub-sig")

    const val SIG_HEADER: String = "X-Hexo-Sub-Sig2"
    const val NONCE_HEADER: String = "X-Hexo-Nonce"
    const val APP_HEADER: String = "X-Hexo-App"
    const val MIRRORS_HEADER: String = "X-Hexo-Mirrors"

    private const val SIG_CONTEXT = "hexo-sub-v2"
    private const val APP_CONTEXT = "hexo-app-v2"
    private const val SUB_SEGMENT = "sub"

    private val random = SecureRandom()

    data class Verified(val app: Boolean, val serverTimeSeconds: Long)

    fun newNonce(): String {
        // 16 random bytes encode to 22 base64url characters.
        val bytes = ByteArray(16).also { random.nextBytes(it) }
        return b64url(bytes)
    }

    /** Token of the fetched link: the path segment after `/sub/`, or the whole raw path if there is none. */
    fun linkToken(url: String): String {
        val path = runCatching { URI(url.trim()).rawPath }.getOrNull().orEmpty()
        val parts = path.split('/')
        // The loop stops one short of the end so parts[i + 1] stays in bounds. For example,
        // "/x/sub/abc/y" gives "abc". An unparsable URL gives "".
        for (i in 0 until parts.size - 1) {
            if (parts[i] == SUB_SEGMENT && parts[i + 1].isNotEmpty()) return parts[i + 1]
        }
        return path
    }

    /** `v2.<kid>.<ts>.<b64url(hmac)>`, HMAC-SHA256 over context, kid, time, nonce and token. */
    fun appHeader(kid: String, key: ByteArray, nonce: String, token: String, nowSeconds: Long): String {
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }
        val base = "$APP_CONTEXT\n$kid\n$nowSeconds\n$nonce\n$token".toByteArray(Charsets.UTF_8)
        val sig = mac.doFinal(base)
        return "v2.$kid.$nowSeconds.${b64url(sig)}"
    }

    /**
     * Verifies SubscriptionSignatureV2, trusting ANY pinned key whose ECDSA signature validates (rotation).
     * Returns [Verified] on success, null otherwise.
     */
    fun verify(
        header: String?,
        nonce: String,
        token: String,
        status: Int,
        bodySha256Hex: String?,
        headers: Map<String, String>,
        keys: List<String>,
    ): Verified? = runCatching {
        // This returns from verify itself, not just from the runCatching block.
        if (header.isNullOrBlank() || bodySha256Hex.isNullOrBlank() || keys.isEmpty() || nonce.isBlank()) return null
        val parts = header.trim().split('.')
        if (parts.size != 5 || parts[0] != "v2") return null
        val kid = parts[1]
        // Twelve digits at most keeps the value inside a Long, and the digits-only rule rejects
        // signs, so toLongOrNull cannot fail after the check.
        val tsSeconds = parts[2].takeIf { it.length in 1..12 && it.all(Char::isDigit) }?.toLongOrNull() ?: return null
        val app = parts[3].takeIf { it == "0" || it == "1" } ?: return null
        // Padding is stripped so padded and unpadded signatures both decode. Invalid Base64
        // throws, and runCatching turns that into null.
        val sig = Base64.getUrlDecoder().decode(parts[4].trimEnd('='))

        // A missing header signs as "name:" with an empty value, the same as a present empty one.
        // Lookups use lowercase names, so map keys must be lowercase.
        val hdrBlock = SIGNED_HEADERS.joinToString("") { name ->
            "$name:${headers[name]?.trim().orEmpty()}\n"
        }
        val canonical = listOf(
            SIG_CONTEXT,
            kid,
            tsSeconds.toString(),
            nonce,
            app,
            sha256Hex(token.toByteArray(Charsets.UTF_8)),
            status.toString(),
            bodySha256Hex.lowercase(Locale.US),
        ).joinToString("\n") + "\n" + hdrBlock

        val payload = canonical.toByteArray(Charsets.UTF_8)
        val keyFactory = KeyFactory.getInstance("EC")
        // Any pin that verifies is enough. A pin that fails to decode or parse counts as false
        // instead of aborting the others.
        val valid = keys.any { pinB64 ->
            runCatching {
                val publicKey = keyFactory.generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(pinB64)))
                Signature.getInstance("SHA256withECDSA").apply {
                    initVerify(publicKey); update(payload)
                }.verify(sig)
            }.getOrDefault(false)
        }
        if (valid) Verified(app = app == "1", serverTimeSeconds = tsSeconds) else null
    }.getOrNull()

    /**
     * Parses X-Hexo-Mirrors: comma-separated HTTPS origins, lowercased and without trailing slashes. Only a
     * dotted host on the default port with no user info, path, query or fragment is kept; null == "";
     * order kept, duplicates dropped, at most 5.
     */
    fun parseMirrors(value: String?): List<String> = (value ?: "")
        .split(',')
        .map { it.trim().lowercase(Locale.US).trimEnd('/') }
        .filter { candidate ->
            val uri = runCatching { URI(candidate) }.getOrNull() ?: return@filter false
            uri.scheme == "https" &&
                !uri.host.isNullOrBlank() &&
                uri.host.contains('.') &&
                (uri.port == -1 || uri.port == 443) &&
                uri.rawUserInfo == null &&
                uri.rawPath.isNullOrEmpty() &&
                uri.rawQuery == null &&
                uri.rawFragment == null
        }
        .distinct()
        .take(5)

    fun sha256Hex(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    private fun b64url(bytes: ByteArray): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
}
