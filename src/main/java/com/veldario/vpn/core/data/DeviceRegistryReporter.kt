/*
 * Sends a JSON registration of this install to a backend device endpoint on a background
 * coroutine, and only while enabled is true. register picks the push token, builds a trimmed
 * request through buildRequest and reduces it to a pipe-joined signature. It posts only when that
 * signature differs from the one last accepted. post checks TelemetryGate first and counts only a
 * 2xx status as success, so lastSignature advances only after the server takes the request. The
 * endpoint, last signature and last token are volatile state shared across calls.
 */
package com.veldario.vpn.core.data

import com.veldario.vpn.brand.AppBrand
import com.veldario.vpn.core.telemetry.TelemetryGate
import com.veldario.vpn.platform.Context
import com.veldario.vpn.platform.Log
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Registers this install with the backend's device endpoint, sending
 * install_id, app_version, version_code, platform, fcm_token and locale.
 * A registration is only re-sent when its contents change.
 */
object DeviceRegistryReporter {

    private const val TAG = "VeldarioVpn"
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val json = Json { encodeDefaults = true; explicitNulls = false; ignoreUnknownKeys = true }
    /**
     * Computed once, when the object is initialised, from the brand's slug.
     */
    @Volatile private var endpoint: String = endpointFor("https://app.vpn-provider.example", AppBrand.current.appSlug)
    /**
     * Null until a post succeeds, so the first register call always posts.
     */
    @Volatile private var lastSignature: String? = null
    /**
     * Keeps the newest non-blank token so that later calls made without a token still send it.
     */
    @Volatile private var lastFcmToken: String? = null

    @Volatile
    var enabled: Boolean = false

    fun register(context: Context, fcmToken: String? = null) {
        // When disabled, the call returns before anything is stored, including the token passed
        // in.
        if (!enabled) return
        val app = context.applicationContext
        fcmToken?.trim()?.takeIf(String::isNotEmpty)?.let { lastFcmToken = it }
        // Fall back to the last known token when none (or a blank one) is given.
        val resolvedFcmToken = fcmToken?.trim()?.takeIf(String::isNotEmpty) ?: lastFcmToken
        scope.launch {
            try {
                val installId = DataStoreLocalAppPreferences(app).ensureInstallId()
                val request = buildRequest(
                    installId = installId,
                    appVersion = "3.0.2",
                    versionCode = 690,
                    fcmToken = resolvedFcmToken,
                    locale = currentLocale(app),
                )
                val nextSignature = signatureOf(request)
                // A repeat call with the same install id, token and locale yields the same
                // signature and returns without any network traffic.
                if (!shouldReRegister(lastSignature, nextSignature)) return@launch
                if (post(request)) {
                    lastSignature = nextSignature
                }
            } catch (error: Throwable) {
                Log.w(TAG, "device register failed: ${error.javaClass.simpleName}")
            }
        }
    }

    fun updateFcmToken(context: Context, token: String) {
        val clean = token.trim()
        // A blank token stops here, so it never reaches register or replaces the cached token.
        if (clean.isEmpty()) return
        register(context, clean)
    }

    fun buildRequest(
        installId: String,
        appVersion: String,
        versionCode: Int,
        fcmToken: String?,
        locale: String,
    ): DeviceRegisterRequest = DeviceRegisterRequest(
        installId = installId.trim(),
        appVersion = appVersion.trim(),
        versionCode = versionCode,
        platform = "android",
        fcmToken = fcmToken?.trim()?.takeIf { it.isNotEmpty() },
        locale = locale.trim(),
    )

    /**
     * A null last signature never equals a string, so an unsent request always counts as changed.
     */
    fun shouldReRegister(lastSignature: String?, currentSignature: String): Boolean =
        lastSignature != currentSignature

    /**
     * A null token becomes an empty field, for example "id|3.0.2|690|android||en-US".
     */
    fun signatureOf(request: DeviceRegisterRequest): String = listOf(
        request.installId,
        request.appVersion,
        request.versionCode.toString(),
        request.platform,
        request.fcmToken.orEmpty(),
        request.locale,
    ).joinToString(separator = "|")

    internal fun endpointFor(apiBase: String, appSlug: String?): String {
        val base = apiBase.trimEnd('/')
        return if (appSlug == null) {
            "$base/api/v0/app/device/register"
        } else {
            "$base/api/v0/apps/$appSlug/device/register"
        }
    }

    /**
     * explicitNulls = false leaves out fcm_token when it is null, and encodeDefaults still writes
     * platform.
     */
    internal fun encode(request: DeviceRegisterRequest): String =
        json.encodeToString(DeviceRegisterRequest.serializer(), request)

    private fun currentLocale(context: Context): String =
        Locale.getDefault().toLanguageTag()

    // Returns true only for a 2xx response; any I/O failure counts as not sent.
    private suspend fun post(request: DeviceRegisterRequest): Boolean =
        withContext(Dispatchers.IO) {
            // A blocked endpoint counts as not sent, so lastSignature stays unchanged and later
            // calls retry.
            if (!TelemetryGate.allows(endpoint)) {
                return@withContext false
            }
            val body = encode(request)
            val connection = URL(endpoint).openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.connectTimeout = 8_000
            connection.readTimeout = 8_000
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            return@withContext try {
                connection.outputStream.use { output ->
                    output.write(body.toByteArray(Charsets.UTF_8))
                }
                // Reading responseCode sends the request and waits for the status, within the
                // 8-second timeouts.
                val responseCode = connection.responseCode
                responseCode in 200..299
            } catch (_: Exception) {
                false
            } finally {
                // Runs whether the write succeeded or threw.
                connection.disconnect()
            }
        }

    @Serializable
    data class DeviceRegisterRequest(
        @SerialName("install_id") val installId: String,
        @SerialName("app_version") val appVersion: String,
        @SerialName("version_code") val versionCode: Int,
        val platform: String = "android",
        @SerialName("fcm_token") val fcmToken: String? = null,
        val locale: String,
    )
}
