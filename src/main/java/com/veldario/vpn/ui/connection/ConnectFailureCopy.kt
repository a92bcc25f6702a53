/*
 * Maps each connect-failure kind to a Persian and English title and body, and each suggested
 * failure action to a button label. Every text is a fixed val on a singleton object, so each
 * lookup returns the same shared Copy instance. Title and body are keyed by the same
 * ConnectFailureKind. Action takes a separate ConnectFailureAction, and nothing here pairs actions
 * with kinds.
 */
package com.veldario.vpn.ui.connection

import com.veldario.vpn.core.vpn.ConnectFailureAction
import com.veldario.vpn.core.vpn.ConnectFailureKind
import com.veldario.vpn.ui.copy.Copy

/**
 * Natural-language copy per classified failure — title and body — and the
 * label each suggested action shows.
 */
object ConnectFailureCopy {

    /**
     * The blocking body mentions Best by name, as does the TryBest label, so renaming it in either
     * language means updating both texts.
     */
    val blockingTitle =
        Copy(fa = "اپراتور این مسیرها را می‌بندد", en = "Your operator is blocking these routes")

    val blockingBody = Copy(
        fa = "اینترنت رایانه کار می‌کند، ولی چند مسیر پشت سر هم بسته شدند." +
            " «بهترین» کشوری را پیدا می‌کند که روی همین شبکه کار می‌کند.",
        en = "Your internet works, but several routes were cut the same way." +
            " Best finds a country that works on this network.",
    )

    val endedTitle =
        Copy(fa = "اشتراک شما تمام شده", en = "Your subscription has ended")

    /**
     * The ended body asks the user to renew, which matches the Renew action label.
     */
    val endedBody = Copy(
        fa = "زمان یا حجم اشتراک تمام شده است. با تمدید، همین حالا دوباره" +
            " وصل می‌شوید.",
        en = "Its time or data is used up. Renew it and you can connect right away.",
    )

    val offlineTitle =
        Copy(fa = "اینترنت رایانه وصل نیست", en = "Your PC has no internet")

    val offlineBody = Copy(
        fa = "حتی بدون VPN هم اینترنت نمی‌رسد. وای‌فای یا کابل شبکه را بررسی" +
            " کنید؛ وقتی برگشت خودمان وصل می‌شویم.",
        en = "Even without the VPN nothing gets through. Check Wi-Fi or the" +
            " network cable; we reconnect by ourselves once it's back.",
    )

    val serverTitle =
        Copy(fa = "سرورها الان جواب نمی‌دهند", en = "Our servers aren't answering right now")

    /**
     * The server body asks the user for a report, which matches the Report action label.
     */
    val serverBody = Copy(
        fa = "اینترنت شما کار می‌کند و مشکل از سمت ماست. گزارش بدهید تا" +
            " سریع‌تر درستش کنیم؛ ما هم دوباره امتحان می‌کنیم.",
        en = "Your internet works; the problem is on our side. Report it so" +
            " we fix it faster; we keep trying too.",
    )

    val actionTryBest =
        Copy(fa = "امتحان «بهترین»", en = "Try Best")

    val actionRenew =
        Copy(fa = "تمدید اشتراک", en = "Renew")

    val actionCheckConnection =
        Copy(fa = "بررسی اتصال", en = "Check connection")

    val actionReport =
        Copy(fa = "گزارش مشکل", en = "Report")

    /**
     * This when has no else branch, so adding a ConnectFailureKind value stops compilation here
     * until that kind gets a title.
     */
    fun title(kind: ConnectFailureKind): Copy = when (kind) {
        ConnectFailureKind.OperatorBlocking -> blockingTitle
        ConnectFailureKind.SubscriptionEnded -> endedTitle
        ConnectFailureKind.NoInternet -> offlineTitle
        ConnectFailureKind.ServerProblem -> serverTitle
    }

    /**
     * Uses the same kind order as title, so both lookups for one kind land on the same pair of
     * vals.
     */
    fun body(kind: ConnectFailureKind): Copy = when (kind) {
        ConnectFailureKind.OperatorBlocking -> blockingBody
        ConnectFailureKind.SubscriptionEnded -> endedBody
        ConnectFailureKind.NoInternet -> offlineBody
        ConnectFailureKind.ServerProblem -> serverBody
    }

    /**
     * Also exhaustive, so a new ConnectFailureAction needs a label here before the code compiles.
     */
    fun action(action: ConnectFailureAction): Copy = when (action) {
        ConnectFailureAction.TryBest -> actionTryBest
        ConnectFailureAction.Renew -> actionRenew
        ConnectFailureAction.CheckConnection -> actionCheckConnection
        ConnectFailureAction.Report -> actionReport
    }
}
