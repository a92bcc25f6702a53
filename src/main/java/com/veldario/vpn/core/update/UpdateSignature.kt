package com.veldario.vpn.core.update

import com.veldario.vpn.brand.WindowsIdentity
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import kotlin.text.Charsets
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

/**
 * Verifies the Ed25519 signature attached to an update manifest, so a
 * tampered manifest is rejected before it is used.
 *
 * The signature covers the canonical 10-line string built by [canonical];
 * a one-byte mismatch in any field fails verification.
 */
object UpdateSignature {

    /** Pinned Ed25519 public key, base64 (raw 32-byte). */
    const val PUBLIC_KEY_B64 = "h3hVCxEJbKpPOsbNbrjhuLUgShUT5ZynZ979RPcdwXI="

    /** Domain-separation prefix of the signed message, taken from the
     *  build's WindowsIdentity. */
    internal val DOMAIN: String = WindowsIdentity.current.updateSignatureDomain

    /** X.509 SubjectPublicKeyInfo DER prefix for an Ed25519 public key —
     *  the 12-byte header that precedes the 32 raw key bytes. */
    private val SPKI_PREFIX = byteArrayOf(
        0x30, 0x2A, 0x30, 0x05, 0x06, 0x03, 0x2B, 0x65, 0x70, 0x03, 0x21, 0x00,
    )

    /**
     * Extended-envelope format version, pinned into the domain-separation
     * string of the ext message and required as `"v"` in the ext JSON.
     */
    const val EXT_VERSION = 2
    private const val EXT_DOMAIN_SUFFIX = "+ext-v$EXT_VERSION"

    /**
     * Rebuild the canonical signed string: [domain], availability, version
     * code, version name, installer URL, lowercased SHA-256, size (-1 when
     * absent), minimum supported code, mandatory flag and changelog, joined
     * by newlines. Missing text fields become "".
     *
     * [domain] defaults to the build-identity domain ([DOMAIN]).
     */
    fun canonical(latest: AppLatestVersion, domain: String = DOMAIN): String = listOf(
        domain,
        latest.available.toString(),
        latest.versionCode.toString(),
        latest.versionName ?: "",
        latest.apkUrl ?: "",
        (latest.apkSha256 ?: "").lowercase(),
        (latest.apkSize ?: -1L).toString(),
        latest.minSupportedCode.toString(),
        latest.mandatory.toString(),
        latest.changelog ?: "",
    ).joinToString("\n")

    /**
     * True only when [latest] carries a non-empty [AppLatestVersion.signature]
     * that checks out against [publicKeyB64] over [canonical]. [publicKeyB64]
     * defaults to the pinned [PUBLIC_KEY_B64]; [domain] defaults to the
     * build-identity domain ([DOMAIN]).
     */
    fun verify(latest: AppLatestVersion, publicKeyB64: String = PUBLIC_KEY_B64, domain: String = DOMAIN): Boolean {
        // A signature that is null, empty or only whitespace fails at once.
        val signature = latest.signature?.trim()?.takeIf { it.isNotEmpty() } ?: return false
        // A line break inside one of these fields would break the line
        // framing of the canonical string, so such a manifest is rejected
        // without running the signature check.
        val tupleStrings = listOf(latest.versionName, latest.apkUrl, latest.apkSha256)
        // The changelog is the last line of the canonical string, so line breaks in it cannot
        // shift any other field, and it is not checked here.
        if (tupleStrings.any { (it ?: "").any { c -> c == '\n' || c == '\r' } }) {
            return false
        }
        return verifyBytes(signature, canonical(latest, domain).toByteArray(Charsets.UTF_8), publicKeyB64)
    }

    /**
     * Raw Ed25519 check (base64 sig over raw message bytes, base64 pinned
     * pubkey). Any decode/crypto failure is a plain `false` (fail closed),
     * never a throw.
     */
    private fun verifyBytes(signatureB64: String, message: ByteArray, publicKeyB64: String): Boolean =
        runCatching {
            val rawKey = Base64.getDecoder().decode(publicKeyB64)
            // Anything but a 32-byte raw key is rejected before the key spec is built.
            if (rawKey.size != 32) return@runCatching false
            // The result is 44 bytes; the 0x2A (42) in the prefix counts every byte after the
            // first two.
            val spki = SPKI_PREFIX + rawKey                  // 12-byte DER header + 32-byte raw key
            // If the runtime lacks an Ed25519 provider, getInstance throws and the check yields
            // false rather than passing.
            val publicKey = KeyFactory.getInstance("Ed25519").generatePublic(X509EncodedKeySpec(spki))
            val sig = Signature.getInstance("Ed25519")
            sig.initVerify(publicKey)
            sig.update(message)
            sig.verify(Base64.getDecoder().decode(signatureB64))
        }.getOrDefault(false)

    /** Domain-separated ext message: binds extSignature to the base
     *  signature AND the exact ext text, under a framing no other message has. */
    fun extMessage(signatureV1: String, ext: String, domain: String = DOMAIN): String =
        "${domain}+ext-v$EXT_VERSION\n$signatureV1\n$ext"

    /**
     * Unknown keys in the ext text are ignored, so extra fields don't fail the decode.
     */
    private val extJson = Json { ignoreUnknownKeys = true; explicitNulls = false }

    /**
     * Verify the ext riders and release the typed [ManifestExt] ONLY if every
     * step passes; otherwise null (fail closed). Order:
     *  1. base [verify];
     *  2. extSignature verifies over the domain-separated ext message;
     *  3. the ext JSON has top-level `"v":2` (number, not string) and a
     *     `history` array; decode into [ManifestExt].
     */
    fun verifiedExt(
        latest: AppLatestVersion,
        publicKeyB64: String = PUBLIC_KEY_B64,
        domain: String = DOMAIN,
    ): ManifestExt? {
        val ext = latest.ext ?: return null
        val v1 = latest.signature ?: return null
        val extSig = latest.extSignature?.takeIf { it.isNotEmpty() } ?: return null
        // The base check runs first, and the ext message embeds the base signature, so an ext
        // signature only holds alongside the signature it was made with.
        if (!verify(latest, publicKeyB64, domain)) return null
        if (!verifyBytes(extSig, extMessage(v1, ext, domain).toByteArray(Charsets.UTF_8), publicKeyB64)) return null
        return runCatching {
            // runCatching is inline, so these returns leave verifiedExt with null. A parse or
            // decode exception is turned into null by getOrNull.
            val obj = extJson.parseToJsonElement(ext) as? JsonObject ?: return null
            val v = obj["v"] as? JsonPrimitive
            // A string "2" is rejected even though its content reads as 2.
            if (v == null || v.isString || v.intOrNull != EXT_VERSION) return null
            if (obj["history"] !is JsonArray) return null
            extJson.decodeFromJsonElement(ManifestExt.serializer(), obj)
        }.getOrNull()
    }
}
