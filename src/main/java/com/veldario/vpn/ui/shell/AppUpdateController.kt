package com.veldario.vpn.ui.shell

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow

import com.veldario.vpn.core.data.DiagnosticReporter
import com.veldario.vpn.core.update.ApkDownloader
import com.veldario.vpn.core.update.AppLatestVersion
import com.veldario.vpn.core.update.AppUpdateStatus
import com.veldario.vpn.core.update.UpdateLockPolicy
import com.veldario.vpn.core.update.UpdateLockState
import com.veldario.vpn.core.update.UpdateLockStore
import com.veldario.vpn.core.update.UpdateSkip
import com.veldario.vpn.core.update.UpdateVerdict
import com.veldario.vpn.core.vpn.VpnConnectionPhase
import com.veldario.vpn.platform.Context
import com.veldario.vpn.core.update.AppUpdateService
import com.veldario.vpn.ui.screens.isAllowedUpdateApkUrl
import com.veldario.vpn.ui.screens.languageAwareText

import java.io.File
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.first

/**
 * Owns app-version state: the background check, the skip state machine, the
 * update verdict, the download job, and the pre-download VPN connect.
 */
@Stable
class AppUpdateController(
    private val appContext: Context,
    private val scope: CoroutineScope,
    private val snackbar: SnackbarHostState,
    private val languageTag: () -> String,
    private val vpnPhase: () -> VpnConnectionPhase,
    private val emit: (AppEvent) -> Unit,
    // Off switch: disables the update check, the persisted-lock restore and
    // the download flow.
    internal val enabled: Boolean = true,
    // Optional status source; when set, its result is mapped to a verdict
    // instead of calling verdictChecker.
    private val checker: (suspend () -> AppUpdateStatus)? = null,
    // Installed version code, clock, persistence and verdict source for the
    // force-update lock.
    private val currentCode: Int = 690,
    private val now: () -> Long = { com.veldario.vpn.core.infra.currentTimeMillis() },
    private val store: UpdateLockStore? =
        if (enabled) runCatching { UpdateLockStore.of(appContext) }.getOrNull() else null,
    private val verdictChecker: suspend () -> UpdateVerdict =
        defaultVerdictChecker(currentCode, appContext, now),
    private val connect: () -> Boolean = { false },
    private val disconnect: () -> Unit = { },
    // Reports an accepted skip to diagnostics (best-effort).
    private val reportSkip: (String) -> Unit =
        { detail -> DiagnosticReporter.emit("force_update_skipped", "info", detail) },
    // Allowlist gate for the APK URL used by the update download.
    private val urlAllowed: (String) -> Boolean =
        { url -> url.isNotBlank() && isAllowedUpdateApkUrl(url) },
    // Returns an already-verified cached installer for the release, if any.
    private val cachedInstaller: (AppLatestVersion) -> File? =
        { release -> ApkDownloader.verifiedFileFor(appContext, release.versionCode, release.apkSize, release.apkSha256) },
    private val installerIntact: (File, AppLatestVersion) -> Boolean =
        { file, release -> ApkDownloader.isVerified(file, release.apkSize, release.apkSha256) },
    // Fetches the installer, reporting progress.
    private val download: suspend (AppLatestVersion, (Float) -> Unit) -> Result<File> =
        appUpdateDownloader(appContext, urlAllowed),
) {
    var verdict by mutableStateOf<UpdateVerdict?>(null)
        private set

    var skip by mutableStateOf<UpdateSkip?>(null)
        private set

    // Snapshot state, so lockState recomputes whenever the clock moves. It moves only on resume,
    // after a check, and on accepting a skip.
    private var clock by mutableLongStateOf(now())

    var downloading by mutableStateOf(false)
        private set

    var progress by mutableFloatStateOf(0f)
        private set

    // Verified installer ready to hand to the installer.
    var downloadedApk by mutableStateOf<File?>(null)
        private set

    // Always set and cleared together with downloadedApk.
    private var downloadedRelease: AppLatestVersion? = null

    var failed by mutableStateOf(false)
        private set

    // True while the tunnel is being raised so the update can download over
    // the VPN.
    var connectingForDownload by mutableStateOf(false)
        private set

    // True only when the tunnel was raised for this update; released once the
    // download no longer needs it.
    private var tunnelStartedHere = false

    // Dedupe for check(): a second resume joins the inflight check instead of
    // stacking a parallel server call.
    private var checkJob: Job? = null

    // Seeded synchronously so a cached lock shows immediately.
    init {
        if (enabled && store != null) {
            verdict = store.verdict()
            skip = store.skip()
            // Drops a persisted verdict or skip that is already stale at launch time.
            settle()
        }
    }

    // True while a check is in flight.
    var checking by mutableStateOf(false)
        private set

    // Reports None when disabled, whatever was persisted.
    val lockState: UpdateLockState
        get() = if (!enabled) UpdateLockState.None
        else UpdateLockPolicy.state(verdict, skip, currentCode, clock)

    // Maps the lock state to a status: Optional/Skipped to Optional, Locked to
    // Mandatory, otherwise UpToDate.
    val status: AppUpdateStatus
        get() = when (lockState) {
            UpdateLockState.None -> AppUpdateStatus.UpToDate
            // A skipped mandatory update surfaces as optional: it stays offered but no longer
            // locks. A verdict with no latest release reads as UpToDate.
            UpdateLockState.Optional, UpdateLockState.Skipped -> verdict?.latest
                ?.let { AppUpdateStatus.Optional(it) } ?: AppUpdateStatus.UpToDate
            UpdateLockState.Locked -> verdict?.latest
                ?.let { AppUpdateStatus.Mandatory(it) } ?: AppUpdateStatus.UpToDate
        }

    val optional: AppLatestVersion? get() = (status as? AppUpdateStatus.Optional)?.latest
    val mandatory: AppLatestVersion? get() = (status as? AppUpdateStatus.Mandatory)?.latest

    // The mandatory release, only when its APK URL passes the allowlist.
    val installableMandatory: AppLatestVersion?
        get() = if (!enabled) null
        else mandatory?.let { if (urlAllowed(it.apkUrl?.trim() ?: "")) it else null }

    // True while an installable mandatory update is pending.
    val locked: Boolean get() = installableMandatory != null

    // Skip is offered only while locked, when allowed and not a hard stop.
    val skipOffered: Boolean
        get() = locked && verdict?.forceSkipAllowed == true && verdict?.hardStop != true

    // Refreshes the clock, settles stale state and re-checks.
    fun onResumed() {
        clock = now()
        settle()
        check()
    }

    // One server query, inflight-deduped.
    fun check(): Job? {
        // No check runs while a download is active or an installer is held, which keeps the
        // verdict that download was started from.
        if (!enabled || downloading || downloadedApk != null) return null
        // Returns the running job, so checkNow() joins it instead of starting another.
        if (checkJob?.isActive == true) return checkJob
        checking = true
        return scope.launch {
            try {
                val result = runCatching { ask() }.getOrNull()
                clock = now()
                // A failed query keeps the last verdict; a fresh no-update
                // clears it.
                if (result != null) {
                    verdict = if (result.available) result else null
                    store?.saveVerdict(verdict)
                }
                settle()
            } finally {
                // Runs on cancellation too, so checking never stays true.
                checking = false
            }
        }.also { checkJob = it }
    }

    private suspend fun ask(): UpdateVerdict {
        val inject = checker ?: return verdictChecker()
        return when (val status = inject()) {
            AppUpdateStatus.UpToDate -> UpdateVerdict.current(now())
            is AppUpdateStatus.Optional -> UpdateLockPolicy.verdict(currentCode, status.latest, null, now())
            is AppUpdateStatus.Mandatory -> UpdateLockPolicy.verdict(currentCode, status.latest, null, now())
        }
    }

    // Drops a verdict that no longer locks, and a skip that no longer holds.
    private fun settle() {
        // The verdict is tested without the skip, so a skip cannot keep alive a verdict that no
        // longer locks. This runs first, so dropping the verdict also drops the skip below.
        verdict?.let { v ->
            if (UpdateLockPolicy.state(v, null, currentCode, clock) == UpdateLockState.None) {
                verdict = null
                store?.saveVerdict(null)
            }
        }
        skip?.let { s ->
            val v = verdict
            // A skip holds only against a force-update verdict that is still present and still
            // valid at the current clock.
            val holds = v != null && v.forceUpdate && UpdateLockPolicy.skipValid(v, s, clock)
            if (!holds) {
                skip = null
                store?.saveSkip(null)
            }
        }
    }

    // Accepting resets the clock.
    fun acceptSkip() {
        val v = verdict ?: return
        val latest = v.latest ?: return
        if (!skipOffered) return
        clock = now()
        // A missing versionsBehind is stored as 0 but reported as -1 below.
        val accepted = UpdateSkip(clock, latest.versionCode, v.versionsBehind ?: 0)
        skip = accepted
        store?.saveSkip(accepted)
        // A reporting failure leaves the already saved skip in place.
        runCatching {
            reportSkip("behind=${v.versionsBehind ?: -1};latest=${latest.versionCode};days=${v.forceSkipDays}")
        }
    }

    // Runs a check and waits for it; false when no check could start.
    suspend fun checkNow(): Boolean {
        val job = check() ?: return false
        job.join()
        return true
    }

    // Hands a verified downloaded installer to the installer, or takes a cached
    // one, or downloads the update.
    fun start() {
        if (!enabled) return
        // A held installer is re-verified before every install request. A missing or mismatched
        // file goes through installRefused(), which deletes it.
        downloadedApk?.let { apk ->
            val release = downloadedRelease
            if (release != null && runCatching { installerIntact(apk, release) }.getOrDefault(false)) {
                emit(AppEvent.InstallApk(apk, release.apkSize, release.apkSha256))
                return
            }
            installRefused()
            return
        }
        if (downloading || connectingForDownload) return
        val latest = optional ?: mandatory ?: return
        val url = latest.apkUrl?.trim() ?: ""
        // An empty URL returns with no message, unlike a disallowed one.
        if (url.isEmpty()) return
        if (!urlAllowed(url)) {
            scope.launch { snackbar.showSnackbar(languageAwareText(languageTag(), "فایل به‌روزرسانی معتبر نیست", "Invalid update source")) }
            return
        }
        val existing = cachedInstaller(latest)
        if (existing != null) {
            downloadedApk = existing
            downloadedRelease = latest
            // The tunnel was raised only to fetch bytes this build already holds.
            releaseTunnel()
            return
        }
        failed = false
        downloading = true
        progress = 0f
        scope.launch {
            val result = try {
                download(latest) { progress = it }
            } catch (cancelled: CancellationException) {
                // Cancellation is rethrown rather than turned into a failed Result, so no snackbar
                // or failed flag follows a cancelled scope.
                throw cancelled
            } catch (error: Throwable) {
                Result.failure(error)
            }
            downloading = false
            releaseTunnel()
            result.getOrNull()?.let {
                downloadedApk = it
                downloadedRelease = latest
            }
            result.exceptionOrNull()?.let {
                failed = true
                snackbar.showSnackbar(languageAwareText(languageTag(), "دریافت به‌روزرسانی کامل نشد؛ دوباره امتحان کنید", "Update download failed"))
            }
        }
    }

    fun installRefused() {
        val rejected = downloadedApk
        downloadedApk = null
        downloadedRelease = null
        failed = true
        rejected?.let { runCatching { it.delete() } }
        scope.launch { snackbar.showSnackbar(languageAwareText(languageTag(), "دریافت به‌روزرسانی کامل نشد؛ دوباره امتحان کنید", "Update download failed")) }
    }

    // VPN-first download: if the tunnel isn't already connected, raise it,
    // wait (bounded) for Connected, then download over it. If the connect
    // fails, drop the tunnel and mark the update as failed. Already connected
    // or already downloaded goes straight to start().
    fun connectAndDownload() {
        if (!enabled || downloading || connectingForDownload) return
        // Here tunnelStartedHere stays false, so start() leaves the existing tunnel up.
        if (downloadedApk != null || vpnPhase() == VpnConnectionPhase.Connected) {
            start()
            return
        }
        failed = false
        connectingForDownload = true
        scope.launch {
            val up = try {
                // When connect() returns false, awaitTunnel() is never called.
                connect() && awaitTunnel()
            } catch (cancelled: CancellationException) {
                // Cleared before rethrowing because start() and connectAndDownload() both return
                // early while this flag is set, so a stuck true would block every later download.
                connectingForDownload = false
                throw cancelled
            } catch (_: Throwable) {
                false
            }
            // Cleared before start() below, which would otherwise return at its
            // connectingForDownload guard.
            connectingForDownload = false
            if (!up) {
                runCatching { disconnect() }
                failed = true
                return@launch
            }
            // Set only once the tunnel is up, so releaseTunnel() never disconnects a tunnel the
            // user raised. The failure path above disconnects directly instead.
            tunnelStartedHere = true
            start()
            // Drops the tunnel when start() began no download, for example when the URL is empty
            // or disallowed. A cached installer has already released it inside start().
            if (!downloading && downloadedApk == null) releaseTunnel()
        }
    }

    // Waits until the tunnel is Connected, or until a seen connect attempt
    // ends without it; null on timeout.
    private suspend fun awaitTunnel(): Boolean {
        var busy = false
        // The wait ignores non-Connected phases until Connecting has been seen, so a stale
        // Disconnected phase from before connect() takes effect does not end it. After Connecting,
        // any other phase ends the wait as a failure. A timeout yields null, which also returns
        // false.
        val phase = withTimeoutOrNull(CONNECT_WAIT_MS) {
            snapshotFlow { vpnPhase() }
                .first {
                    when (it) {
                        VpnConnectionPhase.Connected -> true
                        VpnConnectionPhase.Connecting -> {
                            busy = true
                            false
                        }
                        else -> busy
                    }
                }
        }
        return phase == VpnConnectionPhase.Connected
    }

    private fun releaseTunnel() {
        if (!tunnelStartedHere) return
        // Cleared before disconnecting, so repeated calls disconnect at most once.
        tunnelStartedHere = false
        runCatching { disconnect() }
    }

    private companion object {
        // Upper bound for the tunnel to come up before a download.
        const val CONNECT_WAIT_MS = 90_000L
    }
}

// The server's verdict for the installed version; a check that fetched nothing fails, so the last
// verdict stays.
private fun defaultVerdictChecker(currentCode: Int, appContext: Context, now: () -> Long): suspend () -> UpdateVerdict = {
    AppUpdateService.checkVerdict(currentCode, appContext, now()) ?: error("no update manifest")
}

// Downloads the release's installer over the allow-listed URL, checking its size and hash.
private fun appUpdateDownloader(
    appContext: Context,
    urlAllowed: (String) -> Boolean,
): suspend (AppLatestVersion, (Float) -> Unit) -> Result<File> = { release, onProgress ->
    val url = release.apkUrl?.trim().orEmpty()
    if (!urlAllowed(url)) {
        Result.failure(IllegalStateException("update URL not allowed"))
    } else {
        ApkDownloader.download(appContext, url, release.versionCode, release.apkSize, release.apkSha256, onProgress, release.mirrors)
    }
}
