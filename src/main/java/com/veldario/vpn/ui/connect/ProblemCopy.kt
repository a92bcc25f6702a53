package com.veldario.vpn.ui.connect

import com.veldario.vpn.core.bugreport.BugCategory
import com.veldario.vpn.core.telemetry.ProblemSignals
import com.veldario.vpn.ui.copy.Copy

/**
 * User-facing copy for the reactive failure states, kept in one place so the "report a problem"
 * card, the expired-session scene and the bug-report entry points all use the same wording.
 */
object ProblemCopy {
    /** Drawer card title. */
    val problemTitle = Copy(
        fa = "مشکل دارید؟ گزارش بفرستید",
        en = "Having trouble? Send us a report",
    )

    /** Per-kind body line for the [ProblemSignals.Kind]. */
    fun body(kind: ProblemSignals.Kind): Copy = when (kind) {
        // This `when` has no else, so any new Kind will not compile until it gets a line here, in
        // prefill and in category.
        ProblemSignals.Kind.ConnectFails -> Copy(
            fa = "اتصال چند بار پشت سر هم ناموفق بود. گزارش آماده است؛ با یک کلیک بفرستید تا بررسی کنیم.",
            en = "Connecting failed several times in a row. The report is ready; send it in one click and we'll look into it.",
        )
        ProblemSignals.Kind.NoTraffic -> Copy(
            fa = "وصل می‌شوید ولی چیزی باز نمی‌شود. گزارش آماده است؛ با یک کلیک بفرستید تا بررسی کنیم.",
            en = "You connect but nothing opens. The report is ready; send it in one click and we'll look into it.",
        )
        ProblemSignals.Kind.Engine -> Copy(
            fa = "سرویس اتصال برنامه جواب نمی‌دهد. گزارش آماده است؛ با یک کلیک بفرستید.",
            en = "The app's connection service isn't answering. The report is ready; send it in one click.",
        )
        ProblemSignals.Kind.SubscriptionFetch -> Copy(
            fa = "اشتراک شما مدتی است به‌روز نشده است. گزارش آماده است؛ با یک کلیک بفرستید.",
            en = "Your subscription hasn't updated for a while. The report is ready; send it in one click.",
        )
    }

    /**
     * The pre-filled report body: the reason line, plus the route when the signal detail carried
     * a non-blank `route=` entry.
     */
    fun prefill(kind: ProblemSignals.Kind, detail: String?): Copy {
        val reason = when (kind) {
            ProblemSignals.Kind.ConnectFails -> Copy(
                fa = "اتصال چند بار پشت سر هم ناموفق بود.",
                en = "Connecting failed several times in a row.",
            )
            ProblemSignals.Kind.NoTraffic -> Copy(
                fa = "وصل می‌شوم ولی چیزی باز نمی‌شود.",
                en = "I connect but nothing opens.",
            )
            ProblemSignals.Kind.Engine -> Copy(
                fa = "سرویس اتصال برنامه جواب نمی‌دهد.",
                en = "The connection service isn't answering.",
            )
            ProblemSignals.Kind.SubscriptionFetch -> Copy(
                fa = "اشتراکم به‌روز نمی‌شود.",
                en = "My subscription doesn't update.",
            )
        }
        // Takes the text after the first "route=" up to the next ';', trimmed. For example,
        // "code=3; route= r2 ;x=1" gives "r2". A null detail or one without "route=" gives "".
        val route = detail?.substringAfter("route=", "")?.substringBefore(';')?.trim().orEmpty()
        // A blank route leaves the reason line as it is, with no empty "(route: )" suffix.
        return if (route.isEmpty()) reason
        else Copy("${reason.fa} (مسیر: $route)", "${reason.en} (route: $route)")
    }

    /** Issue category for the prefilled bug submission (kept here so every surface agrees). */
    fun category(kind: ProblemSignals.Kind): BugCategory = when (kind) {
        // Every connection-side kind, the engine one included, files under CantConnect. Only
        // subscription fetching files under Account.
        ProblemSignals.Kind.ConnectFails, ProblemSignals.Kind.Engine, ProblemSignals.Kind.NoTraffic ->
            BugCategory.CantConnect
        ProblemSignals.Kind.SubscriptionFetch -> BugCategory.Account
    }

    /** Expired-session scene. */
    val endedTitle = Copy(fa = "اشتراک شما تمام شده", en = "Your subscription has ended")
    /**
     * "{name}" stays a literal token in both languages. Nothing in this object fills it in.
     */
    val endedBody  = Copy(
        fa = "با «{name}» دیگر نمی‌توانید وصل شوید. تمدیدش کنید یا به اکانت دیگرتان بروید.",
        en = "“{name}” can't connect any more. Renew it, or switch to your other account.",
    )
    /** Single-account variant — no "switch to another" button. */
    val endedBodyAlone = Copy(
        fa = "با «{name}» دیگر نمی‌توانید وصل شوید. برای ادامه، تمدیدش کنید.",
        en = "“{name}” can't connect any more. Renew it to keep going.",
    )
    val endedCheckAgain = Copy(fa = "تمدید کردم، دوباره بررسی کن", en = "I renewed — check again")
    val switchAccount   = Copy(fa = "رفتن به اکانت دیگر", en = "Switch to another account")

    /** Why the subscription ended: data used up, or time over / deleted. */
    val endedWhyData = Copy(
        fa = "حجم این اشتراک تمام شده است.",
        en = "This subscription's data is used up.",
    )
    val endedWhyTime = Copy(
        fa = "زمان این اشتراک تمام شده یا اشتراک حذف شده است.",
        en = "This subscription's time is over, or it was deleted.",
    )

    /** Paid-but-inactive copy. */
    val paymentProblem = Copy(fa = "مشکل پرداخت", en = "Payment problem")
    /**
     * Ends with ": " so the amount and time the user types continue on the same line.
     */
    val paymentPrefill = Copy(
        fa = "پرداخت کرده‌ام ولی اشتراکم فعال نشده. مبلغ و زمان پرداخت: ",
        en = "I paid but my subscription is not active. Amount and time of payment: ",
    )

    /** The drawer card's actions. */
    val send  = Copy(fa = "ارسال گزارش", en = "Send a report")
    val later = Copy(fa = "بعداً", en = "Later")
}
