package com.veldario.vpn.ui.components

/**
 * Итог чтения QR-картинки: ссылка на подписку, валидный, но чужой QR или нечитаемая картинка.
 */
sealed interface QrRead {
    data class Link(val link: String) : QrRead

    /**
     * Unlike NoCode, a code was decoded here.
     */
    data object NotSubscription : QrRead

    data object NoCode : QrRead
}
