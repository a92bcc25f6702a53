package com.veldario.vpn.core.update

import com.veldario.vpn.brand.AppBrand
import com.veldario.vpn.brand.WindowsIdentity
import com.veldario.vpn.core.data.DataStoreLocalAppPreferences
import com.veldario.vpn.platform.Context
import com.veldario.vpn.platform.Log
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * Client for the app version check. The HTTP request and decode run on [Dispatchers.IO]
 * from a suspend function, and in [check] any failure (offline, non-2xx, malformed,
 * rejected signature) degrades to [AppUpdateStatus.UpToDate] so a failed check never
 * blocks the user.
 *
 * The response is evaluated as:
 * - mandatory ⇔ currentCode < minSupportedCode, or the manifest is mandatory and newer.
 * - optional ⇔ latest versionCode > currentCode and an APK URL is offered.
 */
object AppUpdateService {

    private const val TAG = "VendorVpn"

    /** Static update manifest endpoint derived from the current Windows identity. */
    var endpoint: String = run {
        val id = WindowsIdentity.current
        (id.updateManifestBase ?: "https://app.vendor.example").trimEnd('/') + id.updateManifestPath
    }
    /** API origin used for install-scoped update checks. */
    var apiBase: String = "https://app.vendor.example"

    // Ignore unknown fields so fields added by the backend never break parsing.
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }

    /** Cap on the manifest size; beyond this we refuse rather than buffer. */
    internal const val MAX_MANIFEST_BYTES = 65_536

    /** Returns the update status; degrades to UpToDate when nothing usable was fetched. */
    suspend fun check(
        currentCode: Int = 690,
        context: Context? = null,
    ): AppUpdateStatus {
        val url = requestUrl(currentCode, context) ?: return AppUpdateStatus.UpToDate
        val latest = fetch(url) ?: return AppUpdateStatus.UpToDate
        // The replay guard runs before evaluation, so a refused manifest reports UpToDate rather
        // than an older update.
        if (!admitted(latest, context)) return AppUpdateStatus.UpToDate
        return evaluate(currentCode, latest)
    }

    /**
     * Verdict the update lock acts on. Unlike [check] it returns null when no manifest
     * could be fetched or admitted, instead of degrading to "UpToDate".
     */
    suspend fun checkVerdict(
        currentCode: Int = 690,
        context: Context? = null,
        nowMillis: Long = System.currentTimeMillis(),
    ): UpdateVerdict? {
        val url = requestUrl(currentCode, context) ?: return null
        val latest = fetch(url) ?: return null
        if (!admitted(latest, context)) return null
        val signatureValid = UpdateSignature.verifiedExt(latest)
        return UpdateLockPolicy.verdict(currentCode, latest, signatureValid, nowMillis)
    }

    /**
     * Replay guard: a manifest older than one already seen is refused.
     * Returns true when the caller may evaluate the manifest.
     */
    internal fun admitted(latest: AppLatestVersion, context: Context?, store: UpdateLockStore? = null): Boolean {
        // An explicit store takes precedence over the context; with neither, or when the store
        // cannot be opened, the manifest is admitted.
        val floor = store ?: context
            ?.let { runCatching { UpdateLockStore.of(it) }.getOrNull() }
            ?: return true // no context to persist the floor against
        return if (floor.admitManifest(latest.versionCode)) {
            true
        } else {
            Log.w(TAG, "update manifest ${latest.versionCode} is older than one already seen; ignored")
            false
        }
    }

    /**
     * Install-scoped locator; the static [endpoint] for brands with a Windows identity or
     * without an app slug.
     */
    private suspend fun requestUrl(currentVersionCode: Int, context: Context?): String? {
        // A brand with a Windows identity uses the static endpoint even if it also has an app
        // slug.
        if (WindowsIdentity.all.any { it.brandKey == AppBrand.current.key }) return endpoint
        val slug = AppBrand.current.appSlug ?: return endpoint
        // Without a context no install id can be read, so check reports UpToDate and checkVerdict
        // returns null.
        val app = context?.applicationContext ?: return null
        val installId = runCatching {
            DataStoreLocalAppPreferences(app).ensureInstallId()
        }.getOrNull() ?: return null
        return scopedEndpoint(apiBase, slug, installId, currentVersionCode)
    }

    internal fun scopedEndpoint(apiBase: String, slug: String, installId: String, versionCode: Int): String {
        val encodedSlug = URLEncoder.encode(slug, StandardCharsets.UTF_8.name())
        val encodedInstall = URLEncoder.encode(installId.trim(), StandardCharsets.UTF_8.name())
        return "${apiBase.trimEnd('/')}/api/v0/apps/$encodedSlug/latest-version" +
            "?platform=android&install_id=$encodedInstall&version_code=${versionCode.coerceAtLeast(0)}"
    }

    fun evaluate(currentCode: Int, latest: AppLatestVersion): AppUpdateStatus {
        // These early exits come before the minSupportedCode rule, so an unavailable manifest or
        // one without an APK URL is never Mandatory, even for a build below the minimum.
        if (!latest.available) return AppUpdateStatus.UpToDate
        val apkUrl = latest.apkUrl
        if (apkUrl.isNullOrBlank()) {
            // No download is offered, so there is nothing installable to update to.
            return AppUpdateStatus.UpToDate
        }
        val newer = latest.versionCode > currentCode
        return when {
            // This rule does not require a newer build: with current 600, minimum 650 and latest
            // 640 the result is still Mandatory.
            currentCode < latest.minSupportedCode -> AppUpdateStatus.Mandatory(latest)
            latest.mandatory && newer -> AppUpdateStatus.Mandatory(latest)
            newer -> AppUpdateStatus.Optional(latest)
            else -> AppUpdateStatus.UpToDate
        }
    }

    /**
     * Performs the version-check HTTP GET on [Dispatchers.IO] from a suspend function and
     * returns the parsed manifest, or null on any transport/parse/signature error.
     */
    private suspend fun fetch(url: String): AppLatestVersion? = withContext(Dispatchers.IO) {
        val conn = try {
            (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 8000
                readTimeout = 8000
                setRequestProperty("Accept", "application/json")
            }
        } catch (t: Throwable) {
            Log.w(TAG, "update check connect failed: ${t.javaClass.simpleName}")
            return@withContext null
        }
        try {
            // Reading responseCode sends the request; a non-2xx reply returns null without its
            // body being read.
            val code = conn.responseCode
            if (code !in 200..299) return@withContext null
            // Refuse an oversized manifest up front, and bound the read so it is never
            // fully buffered beyond MAX_MANIFEST_BYTES.
            if (conn.contentLengthLong > MAX_MANIFEST_BYTES) {
                Log.w(TAG, "update manifest too large")
                return@withContext null
            }
            val body = readBoundedUtf8(conn.inputStream, MAX_MANIFEST_BYTES)
            if (body == null) {
                Log.w(TAG, "update manifest too large")
                return@withContext null
            }
            val parsed = json.decodeFromString(AppLatestVersion.serializer(), body)
            if (!UpdateSignature.verify(parsed)) {
                Log.w(TAG, "update manifest signature rejected")
                return@withContext null
            }
            parsed
        } catch (t: Throwable) {
            Log.w(TAG, "update check read/parse failed: ${t.javaClass.simpleName}")
            null
        } finally {
            // This runs on every exit, including the early returns for bad status, size and
            // signature.
            conn.disconnect()
        }
    }

    /**
     * Reads a UTF-8 stream up to [maxBytes]. Returns null if the content exceeds the cap
     * (caller should refuse it).
     */
    internal fun readBoundedUtf8(input: InputStream, maxBytes: Int): String? = input.use { ins ->
        val buf = ByteArrayOutputStream()
        val chunk = ByteArray(8192)
        while (true) {
            val n = ins.read(chunk)
            if (n < 0) break
            // The size check runs before the write, so the buffer never holds more than maxBytes;
            // a body of exactly 65,536 bytes is accepted and 65,537 returns null.
            if (buf.size() + n > maxBytes) return null
            buf.write(chunk, 0, n)
        }
        // Decoding happens only after the whole body is read, so a multi-byte UTF-8 character
        // split across two 8192-byte chunks stays intact.
        buf.toString(Charsets.UTF_8)
    }
}
