package com.veldario.vpn.ui.onboarding

import androidx.compose.runtime.Immutable

/**
 * Рендер-снимок листа "Update available". Экран вычисляет его и отдаёт sheet'у **целиком**.
 *
 * `@Immutable`, так что Compose может пропускать перерисовку, когда снимок не изменился.
 */
@Immutable
internal data class UpdateSheetState(
    /** Есть ли обновление, которое лист должен показать. */
    val available: Boolean,
    /** Версия, на которую указывает обновление, или null. */
    val versionLabel: String? = null,
    /** Заметки к релизу, или null. */
    val notes: String? = null,
    /** Размер APK в байтах, или null. */
    val sizeBytes: Long? = null,
    /** true, пока идёт загрузка. */
    val downloading: Boolean = false,
    /** Прогресс загрузки. */
    val progress: Float = 0f,
    /** true, когда APK загружен и готов к установке. */
    val ready: Boolean = false,
    /** true, когда последняя загрузка завершилась ошибкой. См. [showFallbacks]. */
    val failed: Boolean = false,
    /** Поднят ли VPN-туннель. */
    val tunnelUp: Boolean = true,
    /** Может ли лист предложить подключиться. */
    val canConnect: Boolean = false,
    /** true, пока идёт подключение. */
    val connecting: Boolean = false,
    /** Установленная версия, или null. */
    val currentVersion: String? = null,
    /** На сколько версий отстаёт установленная, или null. */
    val versionsBehind: Int? = null,
    /** Группы релизов между установленной и последней версией. */
    val releases: List<UpdateReleaseGroup> = emptyList(),
    /** Число более ранних релизов, не показанных в списке. */
    val earlierVersions: Int = 0,
    val skipAllowed: Boolean = false,
    val skipDays: Int = 7,
) {
    /** Показывать ли запасные варианты: обновление есть, не готово, и загрузка упала или туннель не поднят. */
    val showFallbacks: Boolean get() = available && !ready && (failed || !tunnelUp)
}
