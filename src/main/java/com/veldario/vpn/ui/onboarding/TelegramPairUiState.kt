package com.veldario.vpn.ui.onboarding

import androidx.compose.runtime.Immutable
import com.veldario.vpn.ui.shell.TelegramPairNotice
import com.veldario.vpn.ui.shell.TelegramPairStage

/**
 * Неизменяемое состояние экрана сопряжения с Telegram.
 *
 * [remainingSeconds] — секунды до истечения кода; null — значение неизвестно.
 */
@Immutable
data class TelegramPairUiState(
    val stage: TelegramPairStage = TelegramPairStage.Idle,
    val displayCode: String? = null,
    val startPayload: String? = null,
    val remainingSeconds: Long? = null,
    val networkTrouble: Boolean = false,
    val notice: TelegramPairNotice? = null,
    /** Доступна кнопка «Привязать». */
    val canConnect: Boolean = false,
    /** Идёт привязка. */
    val connecting: Boolean = false,
    /** Открыт блок для другого устройства. */
    val otherDeviceOpen: Boolean = false,
    /** Доступна «Привязать в настройках». */
    val canAddLink: Boolean = true,
) {
    /**
     * Prints only stage and remainingSeconds, so the pairing code, start payload and flags never
     * show up in logs. Equality and copy still use every field.
     */
    override fun toString(): String = "TelegramPairUiState(stage=$stage, remainingSeconds=$remainingSeconds)"
}
