package com.veldario.vpn.core.data

/**
 * Внутренняя классификация причины отказа импорта.
 */
enum class SubscriptionImportErrorReason {
    /** Панель/источник не отвечает. */
    PanelUnreachable,

    /** Истёк таймаут запроса к источнику. */
    NetworkTimeout,

    /** Сеть не поддерживает защищённое соединение. */
    SecureConnectionUnsupported,

    /** Источник ответил, что не принимает запрос. */
    PanelRefused,

    /** Ответ источника превысил допустимый размер. */
    ResponseTooLarge,

    /** Ответ источника оказался пустым. */
    EmptyResponse,

    /** Источник не вернул ни одного рабочего конфига. */
    NoConfigs,

    /** Конфиги используют протокол, который приложение не поддерживает. */
    UnsupportedProtocol,

    /**
     * Constant names double as the default message of SubscriptionImportException, so renaming one
     * changes that text.
     */
    UntrustedSource,

    Unknown,
}
