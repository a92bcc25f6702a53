package com.veldario.vpn.ui.renew

import androidx.lifecycle.viewModelScope
import com.veldario.vpn.ui.shell.VeldarioAppViewModel

/**
 * Lookup and registration share this key, so each view model keeps one companion, closed when it
 * clears.
 */
private const val RenewalCompanionKey = "veldario.renewal.companion"

/** The view model's [RenewalCompanion], created and registered as a closeable on first use. */
val VeldarioAppViewModel.renewalCompanion: RenewalCompanion
    get() = getCloseable<RenewalCompanion>(RenewalCompanionKey)
        ?: RenewalCompanion(viewModelScope).also { addCloseable(RenewalCompanionKey, it) }
