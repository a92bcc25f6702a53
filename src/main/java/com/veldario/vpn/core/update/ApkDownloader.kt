package com.veldario.vpn.core.update

import com.veldario.vpn.core.data.DiagnosticReporter
import com.veldario.vpn.core.vpn.VeldarioVpnStatusStore
import com.veldario.vpn.core.vpn.LocalProxyInfo
import com.veldario.vpn.core.vpn.VpnConnectionPhase
import com.veldario.vpn.core.vpn.VpnLocalProxy
import com.veldario.vpn.platform.Context
import com.veldario.vpn.platform.Log
import io.ktor.client.HttpClient
import io.ktor.client.engine.ProxyBuilder
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.request.header
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.HttpHeaders
import io.ktor.http.Url
import io.ktor.http.contentLength
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.readAvailable
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.Credentials

object ApkDownloader {

  private const val UPDATES_DIR = "updates"
  private const val APK_FILE_NAME = "Veldario-Setup-update.exe"
  private const val CHUNK_BYTES = 64L * 1024
  private const val TAG = "VeldarioVpn"

  // Only one update download runs at a time.
  private val downloadLock = Mutex()

  // Which route a download takes; its code goes into the logs and the diagnostics report.
  enum class DownloadPath(val code: String) {
    // The download went through the app's own local HTTP proxy, into the VPN tunnel.
    Tunnel("vpn-tunnel-http"),

    // The download went straight to the update URL, without a tunnel.
    Direct("direct"),
  }

  suspend fun download(
    context: Context,
    url: String,
    versionCode: Int = 0,
    expectedSize: Long? = null,
    expectedSha256: String? = null,
    onProgress: (Float) -> Unit = {},
    mirrors: List<String> = emptyList(),
  ): Result<File> {
    // A caller waiting on the lock usually finds the first caller's verified file and returns it
    // at once.
    return downloadLock.withLock {
      val target = File(context.cacheDir, UPDATES_DIR).let { dir -> File(dir, apkFileName(versionCode)) }
      val first = if (usableProxy() != null) DownloadPath.Tunnel else DownloadPath.Direct
      // The primary address and the release mirrors, in the order UpdateMirrors picks for this path.
      val urls = UpdateMirrors.order(listOf(url) + mirrors, first == DownloadPath.Tunnel)
      Log.i(TAG, "update download path: ${first.code}, ${urls.size} address(es)")
      // This placeholder is returned only when the address list is empty.
      var result: Result<File> = Result.failure(IOException("update download not attempted"))
      var firstError: Throwable? = null
      for ((index, address) in urls.withIndex()) {
        result = downloadFrom(address, first, target, expectedSize, expectedSha256, onProgress)
        if (result.isFailure) {
          // The first failure is kept because later mirrors often fail for a secondary reason.
          if (firstError == null) firstError = result.exceptionOrNull()
          if (index < urls.size - 1) {
            val code = UpdateErrorCode.of(result.exceptionOrNull())
            Log.w(TAG, "update address ${index + 1}/${urls.size} failed ($code); next mirror")
          }
        } else {
          if (index > 0) Log.i(TAG, "update downloaded from mirror ${index + 1}/${urls.size}")
          break
        }
      }
      result.exceptionOrNull()?.let { err ->
        // Report the category of the first failure, not of the last mirror tried.
        val code = UpdateErrorCode.of(firstError ?: err)
        Log.w(TAG, "update download failed after retries: $code")
        DiagnosticReporter.emit(
          "update_failure",
          severity = "error",
          message = "$code@${first.code}" + if (urls.size > 1) "+mirrors${urls.size - 1}" else "",
          detail = err.message,
        )
        DiagnosticReporter.flush()
      }
      result
    }
  }

  // One address: the chosen path first, then the other path once if the failure is retryable.
  private suspend fun downloadFrom(
    url: String,
    first: DownloadPath,
    target: File,
    expectedSize: Long?,
    expectedSha256: String?,
    onProgress: (Float) -> Unit,
  ): Result<File> {
    val result = attemptPath(first, target, url, expectedSize, expectedSha256, onProgress, attempts = 3)
    val firstError = result.exceptionOrNull() ?: return result
    if (!isRetryable(firstError)) return result
    val other = if (first == DownloadPath.Tunnel) DownloadPath.Direct else DownloadPath.Tunnel
    // The tunnel is tried as a fallback only if the proxy is usable right now.
    if (other == DownloadPath.Direct || usableProxy() != null) {
      Log.w(TAG, "update download via ${first.code} failed (${UpdateErrorCode.of(firstError)}); trying ${other.code}")
      return attemptPath(other, target, url, expectedSize, expectedSha256, onProgress, attempts = 2)
    }
    return result
  }

  // The download goes through the tunnel only while the tunnel is actually usable: the
  // local HTTP proxy is set up, the VPN is connected, and the proxy port answers on
  // loopback. Without all three, download directly.
  internal fun usableProxy(
    info: LocalProxyInfo? = VpnLocalProxy.info,
    connected: Boolean = runCatching { VeldarioVpnStatusStore.snapshot().phase == VpnConnectionPhase.Connected }.getOrDefault(false),
    portAnswers: (LocalProxyInfo) -> Boolean = { loopbackPortAnswers(it) },
  ): LocalProxyInfo? = info?.takeIf { connected && portAnswers(it) }

  private fun loopbackPortAnswers(info: LocalProxyInfo): Boolean =
    runCatching {
      // Any connect error, including the 1.5 s timeout, counts as not answering.
      Socket().use { it.connect(InetSocketAddress(info.host, info.port), PROXY_PROBE_TIMEOUT_MS) }
    }.isSuccess

  private const val PROXY_PROBE_TIMEOUT_MS = 1_500

  private suspend fun attemptPath(
    path: DownloadPath,
    target: File,
    url: String,
    expectedSize: Long?,
    expectedSha256: String?,
    onProgress: (Float) -> Unit,
    attempts: Int,
  ): Result<File> {
    // The tunnel is checked again here, since it may have dropped since the path was chosen.
    val proxy = if (path == DownloadPath.Tunnel) usableProxy() else null
    // The tunnel path was chosen while the tunnel was alive; if it has gone in the meantime,
    // fail this path with a retryable error so the caller can fall back to the direct route.
    if (path == DownloadPath.Tunnel && proxy == null) return Result.failure(IOException("tunnel proxy not available"))
    // One client for all attempts; closed after the loop.
    val client = selectDownloadClient(
      info = proxy,
      direct = {
        HttpClient(OkHttp) {
          engine {
            config {
              connectTimeout(30, TimeUnit.SECONDS)
              readTimeout(120, TimeUnit.SECONDS)
            }
          }
        }
      },
      proxied = { proxiedClient(it) },
    )
    try {
      var attempt = 1
      var result: Result<File> = Result.failure(IOException("update download not attempted"))
      while (attempt <= attempts) {
        result = downloadTo(target, url, expectedSize, expectedSha256, client, onProgress)
        if (result.isSuccess) break
        val err = result.exceptionOrNull() ?: break
        if (attempt >= attempts || !isRetryable(err)) break
        // Doubles each time: with 3 attempts the waits are 1 s, then 2 s. No wait follows the last
        // attempt.
        val backoff = 1_000L * (1L shl (attempt - 1))
        val code = UpdateErrorCode.of(err)
        Log.w(TAG, "update download attempt $attempt via ${path.code} failed ($code); retrying")
        delay(backoff)
        attempt++
      }
      return result
    } finally {
      // A failure while closing is ignored so it never replaces the download result.
      runCatching { client.close() }
    }
  }

  private fun isRetryable(e: Throwable?): Boolean =
    e is IOException || UpdateErrorCode.of(e) == "timeout"

  internal fun <T> selectDownloadClient(
    info: LocalProxyInfo?,
    direct: () -> T,
    proxied: (LocalProxyInfo) -> T,
  ): T =
    if (info != null) proxied(info) else direct()

  // Copies the body into output, reporting progress while the total size is known.
  internal suspend fun copyResponseBody(
    channel: ByteReadChannel,
    output: OutputStream,
    existing: Long,
    total: Long,
    onProgress: (Float) -> Unit = {},
  ): Long {
    var downloaded = existing
    val buffer = ByteArray(CHUNK_BYTES.toInt())
    // With a known total the copy stops exactly at it. With an unknown total it runs until the
    // channel ends. A zero-byte read just loops again.
    while (total <= 0L || downloaded < total) {
      // Caps the read at the bytes still expected, so a longer body never grows the file past the
      // total.
      val wanted = if (total > 0L) minOf(buffer.size.toLong(), total - downloaded).toInt() else buffer.size
      val read = channel.readAvailable(buffer, 0, wanted)
      if (read < 0) break
      if (read != 0) {
        output.write(buffer, 0, read)
        downloaded += read
        if (total > 0) {
          onProgress((downloaded.toFloat() / total).coerceIn(0f, 1f))
        }
      }
    }
    return downloaded
  }

  // Through the app's local HTTP proxy. The proxy credentials are read live when the proxy
  // answers 407.
  internal fun proxiedClient(info: LocalProxyInfo) =
    HttpClient(OkHttp) {
      engine {
        proxy = ProxyBuilder.http(Url("http://${info.host}:${info.port}"))
        config {
          proxyAuthenticator { route, response ->
            if (response.request.header(HttpHeaders.ProxyAuthorization) != null) {
              null
            } else {
              // Reads the current proxy info, not the captured info, so credentials that changed
              // after the client was built are still used. If the proxy info is gone, null ends
              // the request with the 407.
              VpnLocalProxy.info?.let { latest ->
                response.request.newBuilder()
                  .header(HttpHeaders.ProxyAuthorization, Credentials.basic(latest.user, latest.pass))
                  .build()
              }
            }
          }
          connectTimeout(30, TimeUnit.SECONDS)
          readTimeout(120, TimeUnit.SECONDS)
          writeTimeout(30, TimeUnit.SECONDS)
        }
      }
    }

  // Resumable: an interrupted download continues from the .part file with a Range request.
  // The final file carries the version in its name, and the size and SHA-256 checks keep a
  // corrupt or wrong download from becoming the target file.
  internal suspend fun downloadTo(
    target: File,
    url: String,
    expectedSize: Long?,
    expectedSha256: String?,
    client: HttpClient,
    onProgress: (Float) -> Unit = {},
  ): Result<File> = withContext(Dispatchers.IO) {
    val part = File(target.parentFile, target.name + ".part")
    runCatching {
      target.parentFile?.mkdirs()
      // A verified file from an earlier run is returned without any network request.
      if (target.exists() && isVerified(target, expectedSize, expectedSha256)) {
        onProgress(1f)
        target
      } else {
        // A leftover .part that already reaches the expected size cannot be resumed.
        if (part.exists() && expectedSize != null && expectedSize > 0L && part.length() >= expectedSize) {
          part.delete()
        }
        var existing = if (part.exists()) part.length() else 0L
        client.prepareGet(url) {
          if (existing > 0L) header(HttpHeaders.Range, "bytes=$existing-")
        }.execute { response ->
          val status = response.status.value
          // A server that ignores Range answers 200 with the whole body. The old .part is then
          // dropped and writing restarts at zero, so no bytes are appended twice.
          val append = status == 206
          if (!append) {
            if (status !in 200..299) {
              // 416 means the .part offset is beyond the file. Deleting it lets the next attempt
              // start clean.
              if (status == 416) {
                if (part.exists()) part.delete()
                throw IOException("update download range not satisfiable")
              }
              throw IOException("update download HTTP $status")
            }
            existing = 0L
            if (part.exists()) part.delete()
          }
          val remaining = response.contentLength()?.takeIf { it > 0L } ?: -1L
          // On a 206 the Content-Length counts only the remaining bytes. For example, 300 000
          // already on disk plus 700 000 remaining gives a total of 1 000 000. The announced size
          // wins when present.
          val total = when {
            expectedSize != null && expectedSize > 0L -> expectedSize
            remaining > 0L -> existing + remaining
            else -> -1L
          }
          val channel = response.bodyAsChannel()
          FileOutputStream(part, append).use { output ->
            copyResponseBody(channel, output, existing, total, onProgress)
            output.flush()
          }
        }
        // A short body is an IOException, which is retryable, and the partial file stays for
        // resuming.
        if (expectedSize != null && expectedSize > 0L && part.length() < expectedSize) {
          throw IOException("update download incomplete")
        }
        verifyComplete(part, expectedSize, expectedSha256)
        // The old target is removed first, because renameTo may not replace an existing file.
        if (target.exists()) target.delete()
        // renameTo can fail, for example across filesystems. Copying and then deleting gives the
        // same end state.
        if (!part.renameTo(target)) {
          part.copyTo(target, overwrite = true)
          part.delete()
        }
        onProgress(1f)
        target
      }
    }.onFailure { err ->
      runCatching { target.delete() }
      // A cancelled download keeps its .part file and passes the cancellation on to the caller.
      if (err is CancellationException) throw err
      // Only verifyComplete throws IllegalStateException here. IOExceptions keep the .part file so
      // a later attempt can resume with a Range request.
      if (err is IllegalStateException) {
        // Verification failed: this .part can never pass, so the next attempt starts from zero.
        runCatching { part.delete() }
      }
    }
  }

  /**
   * A version code of zero or below falls back to the unversioned file name.
   */
  internal fun apkFileName(versionCode: Int): String =
    if (versionCode > 0) "Veldario-Setup-update-$versionCode.exe" else APK_FILE_NAME

  // The ready-on-disk copy of this exact release, or null when there isn't one that
  // passes verification.
  fun verifiedFileFor(
    context: Context,
    versionCode: Int,
    expectedSize: Long?,
    expectedSha256: String?,
  ): File? {
    val target = File(File(context.cacheDir, UPDATES_DIR), apkFileName(versionCode))
    return if (target.exists() && isVerified(target, expectedSize, expectedSha256)) target else null
  }

  // True only when the announced sha256 is present AND the file's digest matches it.
  internal fun isVerified(target: File, expectedSize: Long?, expectedSha256: String?): Boolean {
    // Without an announced sha256 nothing counts as verified, so such a download is never reused
    // and is always fetched again.
    val wanted = expectedSha256?.trim()?.takeIf { it.isNotEmpty() } ?: return false
    // Size is checked first so a wrong-length file is rejected without hashing it.
    if (expectedSize != null && expectedSize > 0L && target.length() != expectedSize) return false
    return runCatching {
      val digest = MessageDigest.getInstance("SHA-256")
      FileInputStream(target).use { input ->
        val buffer = ByteArray(CHUNK_BYTES.toInt())
        while (true) {
          val read = input.read(buffer)
          if (read < 0) break
          digest.update(buffer, 0, read)
        }
      }
      digest.digest().toHex().equals(wanted, ignoreCase = true)
    }.getOrDefault(false)
  }

  internal fun verifyComplete(file: File, expectedSize: Long?, expectedSha256: String?) {
    if (expectedSize != null && expectedSize > 0L && file.length() != expectedSize) {
      throw IllegalStateException("apk size mismatch: expected $expectedSize, got ${file.length()}")
    }
    val wanted = expectedSha256?.trim()?.takeIf { it.isNotEmpty() }
    if (wanted != null) {
      val digest = MessageDigest.getInstance("SHA-256")
      FileInputStream(file).use { input ->
        val buffer = ByteArray(CHUNK_BYTES.toInt())
        while (true) {
          val read = input.read(buffer)
          if (read < 0) break
          digest.update(buffer, 0, read)
        }
      }
      val actual = digest.digest().toHex()
      if (!actual.equals(wanted, ignoreCase = true)) {
        throw IllegalStateException("apk sha256 mismatch")
      }
      return
    }
    // A missing hash fails the download even though size and bytes are fine. Being an
    // IllegalStateException, it also deletes the .part.
    throw IllegalStateException("apk sha256 missing")
  }

  private val HEX = "0123456789abcdef".toCharArray()
  private fun ByteArray.toHex(): String = buildString(size * 2) {
    for (b in this@toHex) {
      // Kotlin bytes are signed, so masking maps -1 to 0xFF, which gives "ff".
      val v = b.toInt() and 0xFF
      append(HEX[v ushr 4]).append(HEX[v and 0x0F])
    }
  }
}
