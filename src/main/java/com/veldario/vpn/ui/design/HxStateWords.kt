package com.veldario.vpn.ui.design

import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription

import com.veldario.vpn.ui.copy.AppLanguage

/**
 * Gives a toggle the spoken state word ("On"/"Off") for screen readers.
 */
fun Modifier.hxSwitchState(checked: Boolean, language: AppLanguage): Modifier {
    // The word is resolved when the modifier is built, so a language change needs a new call to
    // update it.
    val word = (if (checked) HxStateCopy.on else HxStateCopy.off).resolve(language)
    return semantics { stateDescription = word }
}

/**
 * Gives a selectable item its spoken selection state. A selected item
 * always announces "Selected". An unselected item announces
 * "Not selected", unless [tab] is set: an unselected tab gets no state
 * word and the modifier is returned unchanged.
 */
fun Modifier.hxSelectedState(
    selected: Boolean,
    language: AppLanguage,
    tab: Boolean = false,
): Modifier {
    val word = when {
        selected -> HxStateCopy.selected.resolve(language)
        // The early return skips the semantics block, so an unselected tab gets no
        // stateDescription at all.
        tab -> return this
        else -> HxStateCopy.notSelected.resolve(language)
    }
    return semantics { stateDescription = word }
}
