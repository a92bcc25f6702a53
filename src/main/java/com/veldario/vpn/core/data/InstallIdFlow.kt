package com.veldario.vpn.core.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Сохранённый идентификатор установки из [DataStoreLocalAppPreferences.INSTALL_ID],
 * обрезанный по краям; `null`, если ключа нет или значение пустое.
 */
class InstallIdFlow(private val upstream: Flow<Preferences>) : Flow<String?> {
    /**
     * Emits once per upstream Preferences; an unchanged id repeats whenever another key changes.
     */
    override suspend fun collect(collector: FlowCollector<String?>) {
        upstream.collect(InstallIdCollector(collector))
    }
}
