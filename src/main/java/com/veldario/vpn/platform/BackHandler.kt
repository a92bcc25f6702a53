package com.veldario.vpn.platform

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * CompositionLocal through which any composable can register a "what to do when
 * the user presses back" callback. The top-most registered (enabled) handler
 * wins when [BackDispatcher.dispatch] is called.
 */
val LocalBackDispatcher: ProvidableCompositionLocal<BackDispatcher> =
    staticCompositionLocalOf { BackDispatcher() }

/**
 * CompositionLocal providing the current [Context] to composables.
 * Resolves to [AppContext.context] by default.
 */
val LocalContext: ProvidableCompositionLocal<Context> =
    staticCompositionLocalOf { AppContext.context }

/** [LocalContext] under the name some composables read it by. */
@get:JvmName("getLocalContextAlias")
val localContext: ProvidableCompositionLocal<Context> get() = LocalContext

/**
 * Composable wrapper that registers [onBack] with the [LocalBackDispatcher] for
 * the lifetime of the enclosing composition (plus the [enabled] flag — set to
 * `false` to bypass without removing). When back is dispatched, the
 * top-most enabled [BackHandler] in the current composition wins.
 */
@Composable
fun BackHandler(enabled: Boolean = true, onBack: () -> Unit) {
    val dispatcher = LocalBackDispatcher.current
    val currentOnBack by rememberUpdatedState(onBack)
    // Created once per dispatcher. The lambda reads the latest onBack, so a new lambda each
    // recomposition needs no re-registration.
    val entry = remember(dispatcher) { dispatcher.newEntry { currentOnBack() } }
    // Toggling enabled here keeps the entry in the list, so it keeps its stack position instead of
    // moving to the top.
    SideEffect { dispatcher.setEnabled(entry, enabled) }
    // A new dispatcher yields a new entry; disposal removes the old one from the old dispatcher.
    DisposableEffect(dispatcher, entry) {
        dispatcher.add(entry)
        onDispose { dispatcher.remove(entry) }
    }
}
