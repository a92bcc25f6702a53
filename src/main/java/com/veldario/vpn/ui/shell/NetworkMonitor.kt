package com.veldario.vpn.ui.shell

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.veldario.vpn.platform.NetworkInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Интервал опроса локальных адаптеров, пока engine не отдаёт состояние сети.
 */
private const val LOCAL_POLL_MS = 3000L

/**
 * Флаг «устройство онлайн»: берётся из состояния engine, а пока его нет —
 * из периодического опроса локальных адаптеров.
 */
@Composable
fun rememberDeviceOnline(): Boolean {
    val engineView by NetworkInfo.state.collectAsState()
    // Starts as online, so no offline state shows before the first poll.
    var localOnline by remember { mutableStateOf(true) }
    val engineNulled = engineView == null
    // Keyed on nullness, so polling restarts only when engine state appears or vanishes, not on
    // every update.
    androidx.compose.runtime.LaunchedEffect(engineNulled) {
        while (engineView == null) {
            localOnline = withContext(Dispatchers.IO) {
                NetworkInfo.localAdaptersUp()
            }
            delay(LOCAL_POLL_MS)
        }
    }
    // Engine state wins; localOnline is a fallback up to 3 s stale.
    return engineView?.online ?: localOnline
}
