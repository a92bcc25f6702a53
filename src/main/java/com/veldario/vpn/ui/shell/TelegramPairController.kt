/*
 * Runs the whole Telegram sign-in pairing for a screen that only calls start, cancel, leave and
 * the foreground and account hooks, and reads the Compose state fields. A request yields a pairing
 * that is queued to storage through storeOps; pollLoop then asks for its status until it is
 * approved, and consume exchanges it for a session that the host saves. Every coroutine rechecks
 * pairing.code and stage after each suspension, so replacing or closing the pairing makes older
 * loops stop quietly. Per-route 429 holds in notBefore gate request, status and consume. The
 * confirming flag turns a restored pairing's final outcomes into a silent Idle.
 */
package com.veldario.vpn.ui.shell

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.veldario.vpn.core.data.TelegramPairStore
import com.veldario.vpn.core.data.TelegramPairing
import com.veldario.vpn.core.network.TelegramPairContract
import com.veldario.vpn.core.network.TelegramPairFailure
import com.veldario.vpn.core.network.TelegramPairGateway
import com.veldario.vpn.core.network.TelegramPairResult
import com.veldario.vpn.core.network.TelegramPairRoute
import com.veldario.vpn.core.network.TelegramPairServerStatus
import com.veldario.vpn.core.network.TelegramPairSession
import com.veldario.vpn.core.network.TelegramPairStatus

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * «Вход через Telegram», владелец всего цикла связки. Экран не держит ни одной
 * сетевой корутины и ни одного таймера опроса: он нажимает кнопки и читает
 * снимок [stage]/[pairing], а вся жизнь связки идёт здесь, в переданном scope.
 */
@Stable
class TelegramPairController(
    private val scope: CoroutineScope,
    internal val api: TelegramPairGateway,
    internal val store: TelegramPairStore,
    private val host: TelegramPairHost,
    private val elapsedRealtime: () -> Long,
    private val io: CoroutineContext = Dispatchers.IO,
) {
    /** Что сейчас показать вкладке. Снимок, не поток. */
    var stage by mutableStateOf(TelegramPairStage.Idle)
        internal set

    /** Открытая связка (код и секрет) или null. */
    var pairing by mutableStateOf<TelegramPairing?>(null)
        internal set

    /** Пока true, финалы связки проходят тихо; сбрасывается первым ответом сервера. */
    var confirming by mutableStateOf(false)
        internal set

    /** Сбои опроса подряд (не меньше NETWORK_BANNER_AFTER). */
    var networkTrouble by mutableStateOf(false)
        private set

    /**
     * Single message for the tab. start, cancel and finish clear it, and request and giveUp set
     * it. A successful status answer removes only RateLimited and Network, so a Failed notice
     * stays.
     */
    var notice by mutableStateOf<TelegramPairNotice?>(null)
        private set

    /** Сессия последнего успешного входа. */
    var session by mutableStateOf<TelegramPairSession?>(null)
        private set

    /** Сессия, для которой открыт вопрос «это не я». */
    var notMeFor by mutableStateOf<TelegramPairSession?>(null)
        private set

    /** Видимое ожидание: запрос, опрос или вход. */
    val pending: Boolean
        get() = !confirming &&
            (stage == TelegramPairStage.Requesting ||
                stage == TelegramPairStage.Waiting ||
                stage == TelegramPairStage.SigningIn)

    /**
     * Same as pending without SigningIn, because cancel() returns early in that stage; leave()
     * uses this flag to decide whether to call cancel().
     */
    val cancellable: Boolean
        get() = !confirming &&
            (stage == TelegramPairStage.Requesting || stage == TelegramPairStage.Waiting)

    /** Приложение на переднем плане; в фоне опрос реже и не дольше BACKGROUND_WINDOW_MS. */
    private var foreground = false

    /**
     * Kept so later calls can cancel what they replace; restartPolling cancels pollJob before
     * launching a new loop.
     */
    private var pollJob: Job? = null
    private var requestJob: Job? = null
    /**
     * Only onAccountChanged cancels consumeJob; cancel() and start() return early while SigningIn.
     */
    private var consumeJob: Job? = null
    /**
     * Runs host.afterSignIn for the latest session; a new sign-in, takeNotMe and onAccountChanged
     * cancel it.
     */
    private var afterSignInJob: Job? = null

    /** Не больше одного обмена кода на сессию одновременно. */
    private val consumeLock = Mutex()

    /**
     * Makes host.onApprovedInBackground fire once per pairing; resetPairing and a return to the
     * foreground clear it.
     */
    private var approvalNotified = false

    /** Монотонный момент, раньше которого маршруту идти к серверу нельзя
     *  (429). Вне pairing, переживает его смену. */
    private val notBefore = mutableMapOf<TelegramPairRoute, Long>()

    /** Операции с хранилищем выполняются по очереди в io-корутине. */
    internal val storeOps = Channel<() -> Unit>(Channel.UNLIMITED)

    /**
     * Single consumer of storeOps: operations run in send order on io, and runCatching swallows
     * each one's exception so a failing save or clear doesn't end the loop for later ones.
     */
    init {
        scope.launch(io) {
            for (op in storeOps) {
                runCatching { op() }
            }
        }
    }

    /**
     * Reads through the store queue, so the load runs after any save or clear already queued. It
     * then resumes waiting in silent mode without checking the current stage, so it overwrites
     * whatever pairing is open.
     */
    fun restore() {
        val loaded = CompletableDeferred<TelegramPairing?>()
        // A load that throws yields null, which is treated the same as nothing saved.
        storeOps.trySend { loaded.complete(runCatching { store.load() }.getOrNull()) }
        scope.launch {
            val saved = loaded.await() ?: return@launch
            // A malformed or already expired code is deleted from storage instead of resumed; for
            // example, remainingSeconds 0 leads to a clear and the tab stays Idle.
            if (!saved.isWellFormed() || saved.remainingSeconds(elapsedRealtime()) <= 0) {
                storeOps.trySend { store.clear() }
                return@launch
            }
            pairing = saved
            // confirming makes pending and cancellable false and turns any final outcome into a
            // silent Idle until the server first answers.
            confirming = true
            stage = TelegramPairStage.Waiting
            restartPolling()
        }
    }

    /**
     * При смене переднего плана опрос перезапускается в новом режиме; при
     * возврате из фона хост получает onForeground.
     */
    fun onForegroundChanged(resumed: Boolean) {
        // Repeated calls with the same value do nothing, so host.onForeground fires only on a real
        // switch to the foreground.
        if (foreground == resumed) return
        foreground = resumed
        if (resumed) {
            // After returning to the foreground, a later background approval may notify the host
            // again.
            approvalNotified = false
            host.onForeground()
        }
        // pollLoop fixes its mode at launch, so only a restart applies the new cadence; in the
        // background this also starts a fresh 180 s window.
        if (stage == TelegramPairStage.Waiting && pairing != null) {
            restartPolling()
        }
    }

    /**
     * Создать код. Открытую связку, которой осталось больше REUSE_MIN_SECONDS,
     * переиспользуют вместо нового запроса.
     */
    fun start() {
        // While a request or an exchange runs, a second tap is ignored.
        if (stage == TelegramPairStage.Requesting || stage == TelegramPairStage.SigningIn) return
        val existing = pairing
        // Example: Waiting with 300 s left keeps the same code, restarts polling and sends
        // nothing. With 100 s left, which is not above REUSE_MIN_SECONDS, a new code is requested.
        // Clearing confirming makes a resumed pairing visible.
        if (existing != null &&
            stage == TelegramPairStage.Waiting &&
            existing.remainingSeconds(elapsedRealtime()) > REUSE_MIN_SECONDS
        ) {
            confirming = false
            restartPolling()
            return
        }
        // Under a 429 hold on Request, only the notice changes; the existing pairing and its
        // polling stay as they were.
        if (waitFor(TelegramPairRoute.Request) > 0) {
            notice = TelegramPairNotice.RateLimited
            return
        }
        pollJob?.cancel()
        // Старый код отменяем на сервере.
        existing?.let(::cancelOnServer)
        // Local state and storage are dropped before the request, so a failed request leaves the
        // tab Idle with no code.
        resetPairing()
        storeOps.trySend { store.clear() }
        confirming = false
        networkTrouble = false
        notice = null
        stage = TelegramPairStage.Requesting
        // request() rechecks the stage after its network call, so a cancel() in between discards
        // the answer.
        requestJob = scope.launch { request() }
    }

    /** Отменить запрос и ожидание кода; во время входа ничего не делает. */
    fun cancel() {
        // The exchange can't be stopped from here; only onAccountChanged cancels it.
        if (stage == TelegramPairStage.SigningIn) return
        // Captured before resetPairing so the server-side cancel still has the code and secret.
        val current = pairing
        requestJob?.cancel()
        pollJob?.cancel()
        resetPairing()
        storeOps.trySend { store.clear() }
        confirming = false
        networkTrouble = false
        notice = null
        stage = TelegramPairStage.Idle
        current?.let(::cancelOnServer)
    }

    /**
     * Уйти с экрана: отменить ожидание, если это возможно; иначе сбросить
     * экран, кроме входа и тихой проверки.
     */
    fun leave() {
        // SigningIn and a silent check are left running. Any other stage that is not cancellable,
        // such as a final stage, is cleared back to Idle together with its notice.
        when {
            cancellable -> cancel()
            stage == TelegramPairStage.SigningIn || confirming -> Unit
            else -> {
                stage = TelegramPairStage.Idle
                notice = null
            }
        }
    }

    /**
     * Сменился аккаунт: вся работа останавливается, состояние сбрасывается,
     * открытый код отменяется на сервере.
     */
    fun onAccountChanged() {
        // Unlike cancel, this also stops an exchange in progress and the after-sign-in work, and
        // forgets session and notMeFor.
        val current = pairing
        requestJob?.cancel()
        pollJob?.cancel()
        consumeJob?.cancel()
        afterSignInJob?.cancel()
        resetPairing()
        storeOps.trySend { store.clear() }
        confirming = false
        networkTrouble = false
        notice = null
        stage = TelegramPairStage.Idle
        session = null
        notMeFor = null
        current?.let(::cancelOnServer)
    }

    /** Ссылка для Telegram по payload текущей связки. */
    fun telegramUri(): String? = pairing?.startPayload?.let(TelegramPairContract::telegramUri)

    /**
     * Открыть спрос «это не я» для выбранной сессии.
     */
    fun askNotMe(forSession: TelegramPairSession) {
        // Identity check: a question asked for a session that is no longer current is ignored.
        if (session === forSession) notMeFor = forSession
    }

    fun dismissNotMe() {
        notMeFor = null
    }

    /** Сессия закончилась: забыть её и открытый для неё вопрос «это не я». */
    fun sessionEnded(ended: TelegramPairSession) {
        // Identity comparison, so ending an older session object leaves the current one alone.
        if (session !== ended) return
        session = null
        if (notMeFor === ended) notMeFor = null
    }

    /**
     * Забирает сессию, для которой ответили «это не я», и останавливает работу
     * после входа.
     */
    fun takeNotMe(): TelegramPairSession? {
        // The session is handed out only if it is still the current one; either way the question
        // is closed.
        val pending = notMeFor ?: return null
        notMeFor = null
        return if (session === pending) {
            // Stops host.afterSignIn for the session being handed out.
            afterSignInJob?.cancel()
            session = null
            pending
        } else {
            // Сессию сменили или закрыли.
            null
        }
    }

    /**
     * Отзыв токена на сервере с повторами по REVOKE_BACKOFF_MS. На 429 ждём
     * время, названное сервером; на успех и BadResponse заканчиваем.
     */
    fun revokeOnServer(token: String) {
        // Each element of REVOKE_BACKOFF_MS is one attempt preceded by that pause: 0, 5 s, 20 s, 1
        // min, 3 min and 10 min, so six attempts at most. A 429 asking for 30 s adds 30 s on top
        // of the next scheduled pause. After the last attempt the loop stops without reporting
        // anything.
        scope.launch {
            for (wait in REVOKE_BACKOFF_MS) {
                if (wait > 0) delay(wait)
                val outcome =
                    withTimeoutOrNull(REVOKE_TIMEOUT_MS) { api.revokeSession(token) } ?: continue
                when (outcome) {
                    is TelegramPairResult.Ok -> return@launch
                    is TelegramPairResult.Failed ->
                        when (val reason = outcome.failure) {
                            is TelegramPairFailure.RateLimited ->
                                delay(reason.retryAfterSeconds * 1_000)
                            TelegramPairFailure.BadResponse -> return@launch
                            else -> Unit
                        }
                }
            }
        }
    }

    private suspend fun request() {
        // A request that takes longer than 20 s becomes Transient and is shown as the Network
        // notice.
        val result =
            withTimeoutOrNull(REQUEST_TIMEOUT_MS) { api.request() }
                ?: TelegramPairResult.Failed(TelegramPairFailure.Transient)
        // A cancel(), onAccountChanged or other stage change during the call means the answer no
        // longer applies; the state is left as that call set it.
        if (stage != TelegramPairStage.Requesting) return
        when (result) {
            is TelegramPairResult.Ok -> {
                val ticket = result.value
                // The expiry is anchored to the monotonic clock at the moment the answer arrives,
                // not to wall time.
                val fresh =
                    TelegramPairing(
                        ticket.code,
                        ticket.displayCode,
                        ticket.secret,
                        ticket.startPayload,
                        ticket.expiresInSeconds,
                        elapsedRealtime(),
                    )
                // Неполный ответ не сохраняем и не показываем.
                if (!fresh.isWellFormed()) {
                    notice = TelegramPairNotice.Failed
                    stage = TelegramPairStage.Idle
                    return
                }
                // Also clears approvalNotified. The new code is queued for saving and shown before
                // polling begins.
                resetPairing()
                pairing = fresh
                storeOps.trySend { store.save(fresh) }
                stage = TelegramPairStage.Waiting
                restartPolling()
            }
            is TelegramPairResult.Failed ->
                when (val reason = result.failure) {
                    // Unavailable gets a stage of its own. Other failures return to Idle with a
                    // notice, and a 429 also blocks new requests until its retry time has passed.
                    TelegramPairFailure.Unavailable -> stage = TelegramPairStage.Unavailable
                    is TelegramPairFailure.RateLimited -> {
                        holdRoute(TelegramPairRoute.Request, reason)
                        notice = TelegramPairNotice.RateLimited
                        stage = TelegramPairStage.Idle
                    }
                    TelegramPairFailure.Transient -> {
                        notice = TelegramPairNotice.Network
                        stage = TelegramPairStage.Idle
                    }
                    else -> {
                        notice = TelegramPairNotice.Failed
                        stage = TelegramPairStage.Idle
                    }
                }
        }
    }

    /**
     * Cancels the running loop even when it then declines to start a new one, so calling it
     * outside Waiting simply stops polling.
     */
    internal fun restartPolling() {
        pollJob?.cancel()
        if (stage != TelegramPairStage.Waiting || pairing == null) return
        // Режим опроса фиксируется на момент запуска.
        val inForeground = foreground
        pollJob = scope.launch { pollLoop(inForeground) }
    }

    /**
     * Each round waits out any Status 429 hold, asks for the status with a 10 s limit and picks
     * the next pause. attempt counts every answered round, failed ones included. In the foreground
     * a success waits 2 s for rounds 1–5 and 4 s after that; in the background it waits 5 s, and
     * the loop ends 180 s after it started.
     */
    private suspend fun pollLoop(startedForeground: Boolean) {
        val started = elapsedRealtime()
        var attempt = 0
        var failures = 0
        while (true) {
            // This runs before the window check, so a long 429 hold in the background can use up
            // the whole window.
            waitForRoute(TelegramPairRoute.Status)
            // В фоне опрашиваем не дольше BACKGROUND_WINDOW_MS.
            if (!startedForeground && elapsedRealtime() - started >= BACKGROUND_WINDOW_MS) {
                return
            }
            // Stops if the pairing was closed or the stage left Waiting while the hold was being
            // waited out.
            val current = pairing ?: return
            if (stage != TelegramPairStage.Waiting) return
            val result =
                withTimeoutOrNull(STATUS_TIMEOUT_MS) {
                    api.status(current.code, current.secret)
                } ?: TelegramPairResult.Failed(TelegramPairFailure.Transient)
            // Пока ждали ответ, связку могли сменить или закрыть.
            if (pairing?.code != current.code || stage != TelegramPairStage.Waiting) return
            attempt++
            val delayMs: Long =
                when (result) {
                    is TelegramPairResult.Ok -> {
                        failures = 0
                        networkTrouble = false
                        if (notice == TelegramPairNotice.RateLimited ||
                            notice == TelegramPairNotice.Network
                        ) {
                            notice = null
                        }
                        // false means the approval was handed on or the pairing finished, so this
                        // loop ends; when an exchange starts, consume takes over the pairing.
                        if (!onStatus(current, result.value, startedForeground)) return
                        if (!startedForeground) BACKGROUND_POLL_MS
                        else if (attempt <= FAST_POLLS) FAST_POLL_MS
                        else SLOW_POLL_MS
                    }
                    is TelegramPairResult.Failed ->
                        when (val reason = result.failure) {
                            is TelegramPairFailure.RateLimited -> {
                                holdRoute(TelegramPairRoute.Status, reason)
                                notice = TelegramPairNotice.RateLimited
                                // No extra pause: the next round's waitForRoute waits out the
                                // hold.
                                0L
                            }
                            TelegramPairFailure.Unavailable -> {
                                finish(TelegramPairStage.Unavailable)
                                return
                            }
                            TelegramPairFailure.NotFound,
                            TelegramPairFailure.Closed,
                            -> {
                                // NotFound and Closed both end in the Closed stage.
                                finish(TelegramPairStage.Closed)
                                return
                            }
                            TelegramPairFailure.Expired -> {
                                finish(TelegramPairStage.Expired)
                                return
                            }
                            else -> {
                                // Counts failures in a row; any success resets it. The pause is 4
                                // s after the 1st failure, 8 s after the 2nd, and 15 s plus the
                                // network banner after the 3rd; later failures stay at 15 s. In
                                // the background the pause is at least 5 s, so the first one
                                // becomes 5 s.
                                failures++
                                if (failures >= NETWORK_BANNER_AFTER) {
                                    networkTrouble = true
                                }
                                val back =
                                    FAILURE_BACKOFF_MS[
                                        (failures - 1).coerceAtMost(
                                            FAILURE_BACKOFF_MS.lastIndex,
                                        ),
                                    ]
                                if (startedForeground) back else maxOf(back, BACKGROUND_POLL_MS)
                            }
                        }
                }
            if (delayMs > 0) delay(delayMs)
        }
    }

    /** false — опрос надо остановить. */
    private fun onStatus(
        current: TelegramPairing,
        status: TelegramPairStatus,
        startedForeground: Boolean,
    ): Boolean =
        when (status.status) {
            TelegramPairServerStatus.Pending -> {
                // Refreshes the expiry from the server and ends silent mode; polling continues.
                reanchor(current, status.expiresInSeconds)
                confirm()
                true
            }

            // Approval stops polling in both modes. In the foreground the exchange starts at once.
            // In the background the host is told once and the stage stays Waiting, so the next
            // switch to the foreground restarts polling and that round's Approved starts the
            // exchange.
            TelegramPairServerStatus.Approved, TelegramPairServerStatus.Consumed -> {
                reanchor(current, status.expiresInSeconds)
                if (status.status == TelegramPairServerStatus.Approved) confirm()
                if (startedForeground) {
                    launchConsume(current)
                } else {
                    if (!approvalNotified) {
                        approvalNotified = true
                        host.onApprovedInBackground()
                    }
                }
                false
            }

            // Final server answers close the pairing; while confirming, finish turns them into a
            // silent Idle.
            TelegramPairServerStatus.Expired -> finishFalse(TelegramPairStage.Expired)
            TelegramPairServerStatus.Rejected -> finishFalse(TelegramPairStage.Rejected)
            TelegramPairServerStatus.Cancelled -> finishFalse(TelegramPairStage.Closed)
        }

    /**
     * Does nothing if the server sent no expiry or the pairing changed meanwhile. Otherwise
     * remainingSeconds counts from now: 240 s from the server means 240 s left from this moment.
     */
    private fun reanchor(current: TelegramPairing, expiresInSeconds: Long?) {
        if (expiresInSeconds == null || pairing?.code != current.code) return
        pairing =
            current.copy(
                current.code,
                current.displayCode,
                current.secret,
                current.startPayload,
                expiresInSeconds,
                elapsedRealtime(),
            )
    }

    /** Сервер ответил по связке: тихая проверка закончена, хост узнаёт об этом. */
    private fun confirm() {
        // host.onConfirmed fires at most once per silent period.
        if (!confirming) return
        confirming = false
        host.onConfirmed()
    }

    private fun launchConsume(current: TelegramPairing) {
        // Обмен уже идёт.
        if (stage == TelegramPairStage.SigningIn) return
        // pollJob is the coroutine running this very call, and it ends as soon as onStatus returns
        // false; the reference is only dropped.
        pollJob = null
        // SigningIn makes cancel() and start() return early, and makes any other poll round stop
        // at its stage check.
        stage = TelegramPairStage.SigningIn
        consumeJob = scope.launch { consume(current) }
    }

    private suspend fun consume(current: TelegramPairing) =
        consumeLock.withLock {
            var tries = 0
            val started = elapsedRealtime()
            // Один дедлайн CONSUME_WINDOW_MS на все попытки обмена.
            fun left() =
                CONSUME_WINDOW_MS - (elapsedRealtime() - started)
            while (true) {
                // Ends the loop once the pairing has been replaced or the stage left SigningIn,
                // for example after onAccountChanged.
                if (pairing?.code != current.code || stage != TelegramPairStage.SigningIn) return@withLock
                val wait = waitFor(TelegramPairRoute.Consume)
                if (wait > 0) {
                    // A 429 hold that outlasts the remaining window gives up at once with the
                    // RateLimited notice instead of sleeping past the deadline.
                    if (wait >= left()) {
                        giveUp(TelegramPairNotice.RateLimited)
                        return@withLock
                    }
                    delay(wait)
                }
                // Checked after the hold has been waited out, so that wait counts against the
                // deadline.
                if (tries >= CONSUME_ATTEMPTS || left() <= 0) {
                    giveUp(TelegramPairNotice.Network)
                    return@withLock
                }
                tries++
                val timeout = minOf(CONSUME_TIMEOUT_MS, left())
                // A null result means the call timed out; it is handled in the last branch of the
                // when below.
                val result = withTimeoutOrNull(timeout) { api.consume(current.code, current.secret) }
                // If the pairing changed during the call, the answer is dropped whatever it was.
                if (pairing?.code != current.code) return@withLock
                when (result) {
                    is TelegramPairResult.Ok -> {
                        signedIn(result.value)
                        return@withLock
                    }
                    is TelegramPairResult.Failed ->
                        when (val reason = result.failure) {
                            // Сетевой сбой: пауза по CONSUME_BACKOFF_MS и новая попытка.
                            TelegramPairFailure.Transient -> {
                                val back =
                                    CONSUME_BACKOFF_MS[
                                        (tries - 1).coerceAtMost(
                                            CONSUME_BACKOFF_MS.lastIndex,
                                        ),
                                    ]
                                // After tries 1, 2 and 3 the pause is 2, 4 and 8 s, cut down to
                                // whatever remains of the window.
                                delay(minOf(back, left().coerceAtLeast(0)))
                            }
                            is TelegramPairFailure.RateLimited -> {
                                // Повтор после паузы, которую назначил сервер.
                                holdRoute(TelegramPairRoute.Consume, reason)
                            }
                            TelegramPairFailure.NotApproved -> {
                                // The server says the code isn't approved yet, so polling resumes
                                // on the same code.
                                backToWaiting()
                                return@withLock
                            }
                            TelegramPairFailure.Closed,
                            TelegramPairFailure.NotFound,
                            -> {
                                finish(TelegramPairStage.Closed)
                                return@withLock
                            }
                            TelegramPairFailure.Expired -> {
                                finish(TelegramPairStage.Expired)
                                return@withLock
                            }
                            TelegramPairFailure.Blocked -> {
                                finish(TelegramPairStage.Blocked)
                                return@withLock
                            }
                            TelegramPairFailure.Unavailable -> {
                                finish(TelegramPairStage.Unavailable)
                                return@withLock
                            }
                            else -> {
                                // Any other failure closes the pairing with the Failed notice.
                                failed()
                                return@withLock
                            }
                        }
                    // Ответа нет: проверяем статус кода, прежде чем пробовать снова.
                    null -> if (!stillApprovedAfterTimeout(current)) return@withLock
                }
            }
        }

    /**
     * После таймаута обмена спрашивает статус кода. true — можно пробовать
     * обмен снова; false — связка вернулась в опрос или закрыта.
     */
    private suspend fun stillApprovedAfterTimeout(current: TelegramPairing): Boolean {
        // Маршрут статуса под 429: не спрашиваем, считаем код одобренным.
        if (waitFor(TelegramPairRoute.Status) > 0) return true
        // Uses the status timeout. A null probe, like an unknown failure, lets the exchange try
        // again.
        val probed =
            withTimeoutOrNull(STATUS_TIMEOUT_MS) {
                api.status(current.code, current.secret)
            }
        return when (probed) {
            is TelegramPairResult.Ok ->
                when (probed.value.status) {
                    TelegramPairServerStatus.Pending -> {
                        backToWaiting()
                        false
                    }
                    TelegramPairServerStatus.Approved, TelegramPairServerStatus.Consumed -> true
                    TelegramPairServerStatus.Expired -> finishFalse(TelegramPairStage.Expired)
                    TelegramPairServerStatus.Rejected -> finishFalse(TelegramPairStage.Rejected)
                    TelegramPairServerStatus.Cancelled -> finishFalse(TelegramPairStage.Closed)
                }
            is TelegramPairResult.Failed ->
                when (probed.failure) {
                    // NotFound closes the pairing as Closed, the same way polling does.
                    TelegramPairFailure.NotFound -> finishFalse(TelegramPairStage.Closed)
                    TelegramPairFailure.Unavailable -> finishFalse(TelegramPairStage.Unavailable)
                    // Исход неизвестен; дедлайн и лимит попыток обмена не дадут крутиться вечно.
                    else -> true
                }
            null -> true
        }
    }

    /**
     * Runs inside consume's lock, so no other exchange starts while the session is being stored.
     */
    private suspend fun signedIn(result: TelegramPairSession) {
        // Сначала стираем сохранённый код, потом сохраняем сессию.
        val cleared = CompletableDeferred<Unit>()
        // The clear goes through the same queue, so it also waits for any save queued before it.
        // Awaiting it means the session reaches the host only after that clear has run.
        storeOps.trySend {
            runCatching { store.clear() }
            cleared.complete(Unit)
        }
        cleared.await()
        val saved = host.saveSession(result)
        // If the host can't save the session, the pairing closes as Failed, silently while
        // confirming; storage has already been cleared.
        if (!saved) {
            failed()
            return
        }
        // A successful sign-in resets the tab to Idle and makes this the session that askNotMe,
        // sessionEnded and takeNotMe compare against.
        resetPairing()
        confirming = false
        networkTrouble = false
        notice = null
        stage = TelegramPairStage.Idle
        session = result
        notMeFor = null
        // Работа после прошлого входа больше не нужна.
        afterSignInJob?.cancel()
        // Launched separately so the exchange does not wait for host.afterSignIn.
        afterSignInJob =
            scope.launch {
                host.afterSignIn(result)
            }
    }

    /** Код ещё жив: вернуться к опросу. */
    private fun backToWaiting() {
        // Without a pairing there is nothing to poll, so the stage is left as it is.
        if (pairing == null) return
        stage = TelegramPairStage.Waiting
        restartPolling()
    }

    /** Закрыть связку; уведомление показываем, только если финал не тихий. */
    private fun giveUp(why: TelegramPairNotice) {
        // Read before finish, which clears confirming and the notice; the notice is then set only
        // for a visible pairing.
        var confirmed = confirming
        finish(TelegramPairStage.Idle)
        if (!confirmed) notice = why
    }

    private fun failed() = giveUp(TelegramPairNotice.Failed)

    /** Закрыть связку с исходом; во время тихой проверки — молча, в Idle. */
    private fun finish(outcome: TelegramPairStage) {
        // Example: a restored pairing that is still confirming and gets Rejected ends in Idle with
        // no notice, while a pairing begun by start() ends in the Rejected stage.
        val confirmed = confirming
        resetPairing()
        storeOps.trySend { store.clear() }
        confirming = false
        networkTrouble = false
        notice = null
        stage = if (confirmed) TelegramPairStage.Idle else outcome
    }

    private fun finishFalse(outcome: TelegramPairStage): Boolean {
        finish(outcome)
        return false
    }

    private fun resetPairing() {
        pairing = null
        approvalNotified = false
    }

    /** Отмена кода на сервере, не дольше CANCEL_TIMEOUT_MS. */
    private fun cancelOnServer(old: TelegramPairing) {
        // The answer is ignored, and the caller has already reset the local state.
        scope.launch {
            withTimeoutOrNull(CANCEL_TIMEOUT_MS) {
                api.cancel(old.code, old.secret)
            }
        }
    }

    private fun holdRoute(route: TelegramPairRoute, limit: TelegramPairFailure.RateLimited) {
        // Example: retryAfterSeconds 30 at monotonic 1 000 000 ms closes the route until 1 030 000
        // ms; a later 429 overwrites the earlier time.
        notBefore[route] = elapsedRealtime() + limit.retryAfterSeconds * 1_000
    }

    /**
     * Milliseconds still to wait, or 0 when the route has no hold or the hold has passed; uses the
     * same elapsedRealtime clock as holdRoute.
     */
    private fun waitFor(route: TelegramPairRoute): Long =
        ((notBefore[route] ?: 0L) - elapsedRealtime()).coerceAtLeast(0)

    private suspend fun waitForRoute(route: TelegramPairRoute) {
        val wait = waitFor(route)
        if (wait > 0) delay(wait)
    }

    /**
     * All values are milliseconds except FAST_POLLS, NETWORK_BANNER_AFTER, CONSUME_ATTEMPTS and
     * REUSE_MIN_SECONDS. Indexes into FAILURE_BACKOFF_MS and CONSUME_BACKOFF_MS are clamped to the
     * last element, so later failures reuse the longest pause.
     */
    companion object {
        const val REQUEST_TIMEOUT_MS = 20_000L
        const val STATUS_TIMEOUT_MS = 10_000L
        const val CONSUME_TIMEOUT_MS = 30_000L
        const val CANCEL_TIMEOUT_MS = 10_000L
        /**
         * Counts poll rounds, failed ones included, not only successes.
         */
        const val FAST_POLLS = 5
        const val FAST_POLL_MS = 2_000L
        const val SLOW_POLL_MS = 4_000L
        val FAILURE_BACKOFF_MS = longArrayOf(4_000L, 8_000L, 15_000L)
        const val NETWORK_BANNER_AFTER = 3
        const val BACKGROUND_POLL_MS = 5_000L
        const val BACKGROUND_WINDOW_MS = 180_000L
        /**
         * Bounds all exchange tries together, while CONSUME_TIMEOUT_MS bounds a single call.
         */
        const val CONSUME_WINDOW_MS = 100_000L
        const val CONSUME_ATTEMPTS = 4
        val CONSUME_BACKOFF_MS = longArrayOf(2_000L, 4_000L, 8_000L)
        /**
         * Iterated rather than indexed: one revoke attempt per element, each preceded by that
         * pause.
         */
        val REVOKE_BACKOFF_MS = longArrayOf(0L, 5_000L, 20_000L, 60_000L, 180_000L, 600_000L)
        const val REVOKE_TIMEOUT_MS = 20_000L
        const val REUSE_MIN_SECONDS = 120L
    }
}
