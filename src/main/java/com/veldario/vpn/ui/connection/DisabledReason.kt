/*
 * Gives why the connect control is disabled, with a tone and tap action for each reason; Expired
 * and OutOfData both lead to Renew.
 */
package com.veldario.vpn.ui.connection

import com.veldario.vpn.ui.design.HxTone

enum class DisabledReason(
    val tone: HxTone,
    val tapAction: ConnectTapAction,
) {
    NoServer(HxTone.Idle, ConnectTapAction.ChooseLocation),
    Expired(HxTone.Alert, ConnectTapAction.Renew),
    OutOfData(HxTone.Alert, ConnectTapAction.Renew),
    AccountBlocked(HxTone.Alert, ConnectTapAction.OpenHelp),
    Loading(HxTone.Idle, ConnectTapAction.None),
}
