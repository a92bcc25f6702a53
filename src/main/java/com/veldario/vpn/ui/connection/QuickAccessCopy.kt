/*
 * Builds the labels for quick-access surfaces from a VpnConnectionSnapshot. statusOf maps the
 * snapshot into ConnectionInputs and runs them through ConnectionStateReducer, and statusWord
 * turns that status into a localized word through ConnectionCopy. action picks Connect or
 * Disconnect from the phase alone, without the reducer. The fixed labels are Copy pairs that
 * callers resolve for an AppLanguage.
 */
package com.veldario.vpn.ui.connection

import com.veldario.vpn.brand.brandEn
import com.veldario.vpn.brand.brandFa
import com.veldario.vpn.core.vpn.VpnConnectionPhase
import com.veldario.vpn.core.vpn.VpnConnectionSnapshot
import com.veldario.vpn.ui.copy.AppLanguage
import com.veldario.vpn.ui.copy.Copy

/**
 * Labels for the quick-access surfaces, built on the shared connection model.
 */
object QuickAccessCopy {

    /**
     * Same brand pair as AppCopy.appName, kept as a separate Copy instance.
     */
    val title  = Copy(fa = brandFa, en = brandEn)
    val connect = Copy("اتصال", "Connect")
    val disconnect = Copy("قطع اتصال", "Disconnect")
    val openApp = Copy("باز کردن برنامه", "Open the app")

    val needsApp = Copy(
        fa = "برای اتصال، برنامه را باز کنید",
        en = "Open the app to connect",
    )

    val serversUnreachable = Copy(
        fa = "سرورها از این شبکه در دسترس نیستند؛ شاید اینترنت بین‌الملل قطع باشد. دوباره تلاش می‌کنیم.",
        en = "The servers can't be reached from this network; international internet may be down. We'll keep trying.",
    )

    val serversNotResponding = Copy(
        fa = "سرورهای این اشتراک جواب نمی‌دهند؛ شاید اشتراک تمام شده باشد. دوباره تلاش می‌کنیم.",
        en = "This subscription's servers aren't responding; it may have ended. We'll keep trying.",
    )

    /**
     * A Connected phase only counts as an up tunnel once the egress has
     * been verified.
     */
    fun statusOf(snapshot: VpnConnectionSnapshot): ConnectionStatus =
        ConnectionStateReducer.reduce(
            ConnectionInputs(
                phase = snapshot.phase,
                exitVerified = snapshot.phase == VpnConnectionPhase.Connected &&
                    snapshot.verifiedEgress != null,
                killSwitchEnabled = snapshot.killSwitchArmed,
                serviceError = snapshot.error,
            ),
        )

    /**
     * Goes through statusOf on every call, so the word follows the reducer: a Connected snapshot
     * with null verifiedEgress reaches the reducer with exitVerified false.
     */
    fun statusWord(snapshot: VpnConnectionSnapshot, language: AppLanguage): String =
        ConnectionCopy.of(statusOf(snapshot)).statusWord.resolve(language)

    /**
     * Reads only the phase, so an armed kill switch or a service error does not change which
     * action is offered. The when is an expression with no else branch, so a new phase will not
     * compile until it is placed in one of the two groups.
     */
    fun action(snapshot: VpnConnectionSnapshot): Copy = when (snapshot.phase) {
        // Every in-progress phase shows Disconnect, so the button stays a Disconnect while a
        // connect or reconnect is still under way.
        VpnConnectionPhase.Connected,
        VpnConnectionPhase.Connecting,
        VpnConnectionPhase.Reconnecting,
        VpnConnectionPhase.Disconnecting,
        -> disconnect
        // Failed offers Connect, the same as Disconnected.
        VpnConnectionPhase.Disconnected,
        VpnConnectionPhase.Failed,
        -> connect
    }
}
