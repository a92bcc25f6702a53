package com.veldario.vpn.ui.connect

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.lifecycle.viewModelScope
import com.veldario.vpn.core.network.LiveConnectionMeasurement
import com.veldario.vpn.ui.shell.VeldarioAppViewModel
import kotlinx.coroutines.launch
import java.util.WeakHashMap

/**
 * Records this session's [ThroughputSample]s from the ViewModel's live measurement.
 *
 * One recorder is kept per ViewModel (weakly keyed), so the samples survive the UI being dismissed
 * and reopened. A coroutine in the ViewModel's scope folds
 * `snapshotFlow { liveMetricsSessionKey to liveMeasurement }` into a bounded list.
 *
 * The list resets whenever the session key changes, so a new or dropped session starts empty.
 */
@Stable
class SessionRecorder(private val capacity: Int = DEFAULT_CAPACITY) {

    var samples: List<ThroughputSample> by mutableStateOf(emptyList())
        private set

    private var sessionKey: String? = null

    /** Folds one observed state; a changed session key clears the samples first. */
    internal fun record(
        sessionKey: String?,
        measurement: LiveConnectionMeasurement?,
        nowMillis: Long,
    ) {
        // The key is compared before the null check, so a drop to null also empties the window.
        if (sessionKey != this.sessionKey) {
            this.sessionKey = sessionKey
            samples = emptyList() // new tunnel OR drop — both start an empty window
        }
        // After a drop or with no measurement yet, the window stays empty rather than keeping
        // stale samples.
        if (sessionKey == null || measurement == null) return
        val down = measurement.downloadBytesPerSecond ?: return // no sample without a download rate
        // Negative rates clamp to 0 and a missing upload rate counts as 0. takeLast keeps only the
        // newest samples, so the 121st of 120 evicts the oldest. A negative capacity makes
        // takeLast throw.
        samples = (samples + ThroughputSample(
            atMillis = nowMillis,
            downBytesPerSecond = down.coerceAtLeast(0L),
            upBytesPerSecond = (measurement.uploadBytesPerSecond ?: 0L).coerceAtLeast(0L),
        )).takeLast(capacity)
    }

    companion object {
        const val DEFAULT_CAPACITY = 120

        /**
         * Weak keys let a cleared ViewModel's recorder be collected. WeakHashMap is not
         * thread-safe, hence the synchronized block.
         */
        private val recorders = WeakHashMap<VeldarioAppViewModel, SessionRecorder>()

        /** The session recorder for this ViewModel; the first call starts it recording. */
        fun of(vm: VeldarioAppViewModel): SessionRecorder = synchronized(recorders) {
            // The collector starts only inside getOrPut, so later calls never launch a second one.
            // It stops when viewModelScope is cancelled.
            recorders.getOrPut(vm) {
                SessionRecorder(DEFAULT_CAPACITY).also { recorder ->
                    vm.viewModelScope.launch {
                        // snapshotFlow emits only when the pair changes. Each sample is stamped
                        // with the time the change was seen.
                        snapshotFlow { vm.liveMetricsSessionKey to vm.liveMeasurement }
                            .collect { (key, m) ->
                                recorder.record(key, m, System.currentTimeMillis())
                            }
                    }
                }
            }
        }
    }
}
