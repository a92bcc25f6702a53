package com.veldario.vpn.ui.onboarding

/**
 * Стабильные test tags экрана сопряжения с Telegram.
 */
object TelegramPairTags {
    /**
     * The card tag for the whole screen. Tests look nodes up by these exact strings, so changing a
     * value breaks any lookup that uses it. All values share the "sign_in_telegram_" prefix except
     * NotMeDialog, which uses "dialog_".
     */
    const val Card: String = "sign_in_telegram_card"

    /** Код сопряжения. */
    const val Code: String = "sign_in_telegram_code"

    /** Обратный отсчёт срока действия кода. */
    const val Countdown: String = "sign_in_telegram_countdown"

    /** Кнопка «Открыть Telegram». */
    const val OpenTelegram: String = "sign_in_telegram_open"

    /** Кнопка «Привязать». */
    const val Connect: String = "sign_in_telegram_connect"

    /** Ссылка, открывающая блок для другого устройства. */
    const val OtherDevice: String = "sign_in_telegram_other_device"

    /** QR-код. */
    const val Qr: String = "sign_in_telegram_qr"

    /** Блок кода-команды. */
    const val Command: String = "sign_in_telegram_command"

    /** Кнопка «Скопировать команду». */
    const val CopyCommand: String = "sign_in_telegram_copy"

    /** «Получить новый код». */
    const val NewCode: String = "sign_in_telegram_new_code"

    /** Ссылка «Отмена». */
    const val Cancel: String = "sign_in_telegram_cancel"

    /** Индикатор входа. */
    const val SigningIn: String = "sign_in_telegram_signing_in"

    /** Исход сопряжения. */
    const val Outcome: String = "sign_in_telegram_outcome"

    /** Информационная плашка. */
    const val Notice: String = "sign_in_telegram_notice"

    /** «Привязать в настройках». */
    const val AddLink: String = "sign_in_telegram_add_link"

    /** Диалог «Это не я?». */
    const val NotMeDialog: String = "dialog_telegram_not_me"
}
