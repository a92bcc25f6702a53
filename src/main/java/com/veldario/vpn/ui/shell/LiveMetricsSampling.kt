package com.veldario.vpn.ui.shell

import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

/** sampleLiveMetrics: refresh live connection metrics while the key exists and the app is resumed. */
// Live connection metrics: sample only while a key is provisioned and the app is
// resumed. The sampler and the published measurement are reset when the key
// changes, so a switch can't show the previous key's numbers.
internal suspend fun VeldarioAppViewModel.sampleLiveMetrics(
        inputs: Pair<String?, Boolean>,
        sampledFor: Ref.ObjectRef<String?>
) {
        val (sessionKey, isResumed) = inputs
        val profile = selectedProfile
        // Any id change, including to or from null, drops the sampler state and the shown value;
        // the same id only restarts the rate.
        if (sessionKey != sampledFor.element) {
            metricsSampler.reset()
            liveMeasurement = null
            sampledFor.element = sessionKey
        } else {
            metricsSampler.restartRate()
        }
        // The bookkeeping above runs even when sampling won't, so a key change while paused still
        // clears old numbers.
        if (sessionKey == null || profile == null || !isResumed) return
        // There is no exit; the loop ends only when the calling coroutine is cancelled.
        while (true) {
            // A failed probe must not end the loop: publish null and keep the
            // 1s cadence. Cancellation still propagates.
            val measurement = try {
                metricsSampler.sample(profile, connectedAtMillis = vpnStatus.connectedAtMillis)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
            liveMeasurement = measurement
            delay(1_000)
        }
    }
