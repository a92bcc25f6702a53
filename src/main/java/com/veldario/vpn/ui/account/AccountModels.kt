/*
 * Turns a service's flags into the status word, tone and copy of its verdict, checking them in a
 * fixed priority so only the first true flag counts: disabled, then expired, then out of data,
 * then expiring soon, then reserved, else active.
 */
package com.veldario.vpn.ui.account

import com.veldario.vpn.ui.copy.Copy
import com.veldario.vpn.ui.design.HxTone
import com.veldario.vpn.ui.model.ServiceSummary

/**
 * The headline verdict for a service: a status and its tone, with an optional [title] and
 * message.
 */
fun ServiceSummary.verdict(): ServiceVerdict = when {
    disabled -> ServiceVerdict(
        word = AccountCopy.statusDisabled,
        tone = HxTone.Alert,
        title = AccountCopy.disabledTitle,
        message = AccountCopy.disabledMessage,
    )
    expired -> ServiceVerdict(
        word = AccountCopy.statusExpired,
        tone = HxTone.Alert,
        title = AccountCopy.expiredTitle,
        message = AccountCopy.expiredMessage,
    )
    outOfData -> ServiceVerdict(
        word = AccountCopy.statusOutOfData,
        tone = HxTone.Alert,
        title = AccountCopy.outOfDataTitle,
        message = AccountCopy.outOfDataMessage,
    )
    expiringSoon -> ServiceVerdict(
        word = AccountCopy.statusSoon,
        tone = HxTone.Caution,
        message = if (daysLeft != null && daysLeft <= 3) {
            AccountCopy.soonTimeMessage.with("time" to timeLabel)
        } else {
            AccountCopy.soonDataMessage.with("data" to dataLabel)
        },
    )
    reserved -> ServiceVerdict(
        word = AccountCopy.statusReady,
        tone = HxTone.Verified,
        message = AccountCopy.reservedMessage,
    )
    else -> ServiceVerdict(word = AccountCopy.statusActive, tone = HxTone.Verified)
}
