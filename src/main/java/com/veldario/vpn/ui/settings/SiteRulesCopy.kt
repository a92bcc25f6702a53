package com.veldario.vpn.ui.settings

import com.veldario.vpn.core.model.SiteRulesMode
import com.veldario.vpn.core.vpn.SiteRuleError
import com.veldario.vpn.core.vpn.SiteRuleLists
import com.veldario.vpn.ui.copy.Copy
import com.veldario.vpn.ui.copy.HxFormat
import com.veldario.vpn.ui.shell.SiteRulesSettings

/**
 * Visible copy and labels for the Sites & IPs settings screen, in Persian and English through [Copy].
 * Entries substituted into the copy are wrapped with [HxFormat.ltr].
 */
object SiteRulesCopy {
    val title = Copy("سایت‌ها و IPها", "Sites & IPs")

    val rowOff = Copy("خاموش؛ همه‌چیز با VPN", "Off; everything uses the VPN")
    val countBypass = Copy("{n} مورد بدون VPN", "Skipping the VPN: {n}")
    val countOnly = Copy("فقط {n} مورد با VPN", "VPN only for: {n}")
    val rowRemoteOff = Copy(
        "موقتاً غیرفعال است؛ همه‌چیز با VPN می‌رود",
        "Paused for now; everything uses the VPN",
    )

    /** Shown on the screen itself while this setting is paused remotely. */
    val remoteOffNotice = Copy(
        "تنظیم سایت‌ها و IPها موقتاً غیرفعال شد؛ همه‌چیز با VPN می‌رود",
        "Sites & IPs is paused for now; everything uses the VPN",
    )

    val chipLabel = Copy("تنظیم سایت‌ها و IPها", "Sites & IPs setting")

    val smartRoutingOnlyNote = Copy(
        "در حالت «فقط این سایت‌ها با VPN» بی‌اثر است",
        "Has no effect in the “Only these sites use the VPN” mode",
    )
    val killSwitchOnlyNote = Copy(
        "هنگام وصل‌شدن دوباره، سایت‌های بدون VPN هم چند ثانیه قطع می‌شوند",
        "While reconnecting, the sites outside the VPN also pause for a few seconds",
    )

    val intro = Copy(
        "انتخاب کنید کدام سایت‌ها و IPها با VPN باز شوند و کدام بدون آن.",
        "Choose which sites and IPs open with the VPN and which open without it.",
    )

    val modeOff = Copy("خاموش (همه‌چیز با VPN)", "Off (everything uses VPN)")
    val modeOffHint =
        Copy("فهرست‌هایتان نگه داشته می‌شوند ولی کاری نمی‌کنند.", "Your lists are kept but do nothing.")
    val modeBypass = Copy("این سایت‌ها بدون VPN باز شوند (بقیه با VPN)", "These sites skip the VPN (rest use VPN)")
    val modeBypassHint = Copy("مثلاً بانک‌ها و سایت‌های ایرانی", "For example banks and Iranian sites")
    val modeOnly = Copy("فقط این سایت‌ها با VPN باز شوند (بقیه بدون VPN)", "Only these sites use the VPN (rest skip it)")
    val modeOnlyHint = Copy("مثلاً اینستاگرام و یوتیوب", "For example Instagram and YouTube")
    val beta = Copy("آزمایشی", "Beta")

    val offNote = Copy(
        "این تنظیم خاموش است و فهرست‌هایتان سر جایشان می‌مانند؛ بقیهٔ تنظیم‌ها («سایت‌های ایرانی مستقیم» و برنامه‌های بدون VPN) مثل قبل کار می‌کنند.",
        "This setting is off and your lists are kept; your other settings (smart routing, programs that skip the VPN) work as before.",
    )

    val inputLabel = Copy("سایت یا IP", "Site or IP")
    val inputHelper = Copy(
        "نام سایت یا IP بنویسید، یا یک لینک یا فهرست کامل را بچسبانید.",
        "Type a site name or an IP, or paste a link or a whole list.",
    )

    /** The shape of an entry, shown as an example for the input field. */
    const val INPUT_EXAMPLE = "example.com · 5.6.7.8"
    val addEntry = Copy("افزودن", "Add")
    val paste = Copy("چسباندن فهرست", "Paste a list")
    val pasteEmpty = Copy(
        "چیزی برای چسباندن نیست؛ اول فهرست را کپی کنید.",
        "Nothing to paste; copy the list first.",
    )
    val copyList = Copy("کپی فهرست", "Copy the list")
    val copied = Copy("فهرست کپی شد", "List copied")

    val added = Copy("{n} مورد اضافه شد", "{n} added")
    val duplicates = Copy("{n} مورد از قبل در فهرست بود", "{n} already listed")
    /** `{entry}` is what is being added and `{by}` is the rule that already reaches it; both are LTR-isolated. */
    val covered = Copy("{entry} از قبل با {by} پوشش داده شده", "{entry} is already covered by {by}")
    /**
     * `{why}` takes a whole Copy, namely the first refusal, and not a plain string.
     */
    val rejected = Copy("{n} مورد پذیرفته نشد؛ {why}", "{n} not accepted; {why}")

    val listHeader = Copy("فهرست این حالت ({n})", "This mode's list ({n})")
    val sitesHeader = Copy("سایت‌ها ({n})", "Sites ({n})")
    val ipsHeader = Copy("IPها ({n})", "IPs ({n})")
    val exactHost = Copy("فقط همین نشانی", "This address only")
    /** `{x}` is the entry being removed. */
    val remove = Copy("حذف {x}", "Remove {x}")
    val clearAll = Copy("پاک کردن همه", "Clear all")
    val clearTitle = Copy("همهٔ این فهرست پاک شود؟", "Clear this whole list?")
    val clearBody = Copy(
        "{n} مورد از فهرست این حالت حذف می‌شود. فهرست حالت دیگر دست نمی‌خورد.",
        "{n} entries leave this mode's list. The other mode's list stays as it is.",
    )
    val clearConfirm = Copy("پاک کردن", "Clear")
    val cancel = Copy("انصراف", "Cancel")

    val emptyTitle = Copy("هنوز چیزی اضافه نکرده‌اید", "Nothing listed yet")
    val emptyBypass = Copy(
        "سایت‌ها یا IPهایی را که باید بدون VPN باز شوند اضافه کنید، یا یکی از گروه‌های آماده را بزنید.",
        "Add the sites or IPs that should skip the VPN, or pick a ready-made group.",
    )
    val emptyOnly = Copy(
        "سایت‌ها یا IPهایی را که باید با VPN باز شوند اضافه کنید، یا یکی از گروه‌های آماده را بزنید.",
        "Add the sites or IPs that should use the VPN, or pick a ready-made group.",
    )

    val presetsHeader = Copy("گروه‌های آماده", "Ready-made groups")
    /**
     * `{n}` is the number of entries in the preset.
     */
    val presetSub = Copy("{n} مورد؛ ممکن است کامل نباشد", "Entries: {n}; may be incomplete")
    val presetAdd = Copy("افزودن", "Add")
    val presetAdded = Copy("اضافه شد", "Added")

    /** Shown when the "only these sites" list is empty. */
    val emptyOnlyBlocked = Copy(
        "فهرست خالی است؛ حداقل یک سایت اضافه کنید",
        "The list is empty; add at least one site",
    )

    val apply = Copy("اعمال تغییرها", "Apply changes")

    /** Warning for a site that won't open without the VPN. */
    val needsVpnTitle = Copy("این سایت بدون VPN باز نمی‌شود", "This site won't open without VPN")
    /**
     * `{sites}` is filled with one or more site names.
     */
    val needsVpnBody = Copy(
        "{sites} فیلتر یا تحریم است و بدون VPN باز نمی‌شود. باز هم اضافه شود؟",
        "{sites} is filtered or sanctioned and won't open without VPN. Add anyway?",
    )
    val needsVpnAdd = Copy("باز هم اضافه شود", "Add anyway")
    val needsVpnSkip = Copy("اضافه نشود", "Don't add")

    /** Maps one domain refusal onto its copy. */
    fun refusal(error: SiteRuleError): Copy = Copy(error.fa, error.en)

    /**
     * Chooses the status line for the result of an add action. When only errors came out, the
     * first error is shown (with the count if there were several); otherwise all results are joined.
     */
    fun feedback(feedback: SiteRulesFeedback): Copy {
        // An empty paste overrides every other count, so it is checked before the errors are
        // looked at.
        if (feedback.nothingToPaste) return pasteEmpty
        val firstError = feedback.errors.firstOrNull()?.let { refusal(it.error) }
        // This is the errors-only case, and isError tests the same condition; keep the two in
        // step, or a failure could be styled as success or the reverse.
        if (feedback.added == 0 && feedback.duplicates == 0 && feedback.covered.isEmpty() && firstError != null) {
            // A single refusal is shown as its own text, with no count in front of it.
            return if (feedback.errors.size == 1) {
                firstError
            } else {
                // With several refusals only the first reason is spelled out. For example, three
                // refusals read "3 not accepted; " followed by the first refusal's text.
                rejected.with("n" to feedback.errors.size, "why" to firstError)
            }
        }
        // Mixed results are joined in a fixed order: added, duplicates, covered, then refusals.
        // For example, added=3, duplicates=1 and 2 errors give "3 added", "1 already listed" and
        // "2 not accepted; …".
        val parts = buildList {
            if (feedback.added > 0) add(added.with("n" to feedback.added))
            if (feedback.duplicates > 0) add(duplicates.with("n" to feedback.duplicates))
            // Only the first covered entry is named; any others are not mentioned.
            feedback.covered.firstOrNull()?.let {
                add(
                    covered.with(
                        "entry" to HxFormat.ltr(SiteRuleLists.display(it.entry)),
                        "by" to HxFormat.ltr(SiteRuleLists.display(it.by)),
                    )
                )
            }
            // In a mixed result the refusal count is kept even when there is only one error,
            // unlike the errors-only case.
            if (firstError != null) add(rejected.with("n" to feedback.errors.size, "why" to firstError))
        }
        // An empty result (nothing added, no duplicates, nothing covered, no errors) falls back to
        // the input helper rather than an empty line.
        return parts.reduceOrNull { joined, next -> joined.plus(next) } ?: inputHelper
    }

    /** Whether a feedback is a failure. */
    fun isError(feedback: SiteRulesFeedback): Boolean =
        !feedback.nothingToPaste &&
            feedback.added == 0 && feedback.duplicates == 0 && feedback.covered.isEmpty() &&
            feedback.errors.isNotEmpty()

    /**
     * This when is exhaustive, so a new SiteRulesMode will not compile until it gets a title and a
     * hint here.
     */
    fun modeTitle(mode: SiteRulesMode): Copy = when (mode) {
        SiteRulesMode.Off -> modeOff
        SiteRulesMode.Bypass -> modeBypass
        SiteRulesMode.OnlyListed -> modeOnly
    }

    fun modeHint(mode: SiteRulesMode): Copy = when (mode) {
        SiteRulesMode.Off -> modeOffHint
        SiteRulesMode.Bypass -> modeBypassHint
        SiteRulesMode.OnlyListed -> modeOnlyHint
    }

    /** The wording of the settings list row for a given effective state. */
    fun rowSubtitle(settings: SiteRulesSettings, remotelyOff: Boolean): Copy = when {
        // A remote pause outranks the local settings, so activeSummary is only asked when remotelyOff is
        // false, and false is passed on.
        remotelyOff -> rowRemoteOff
        else -> activeSummary(settings, false) ?: rowOff
    }

    /**
     * The row's summary line when the setting is actually handling traffic, or null when it is not
     * and the row should say that nothing is being split instead.
     */
    fun activeSummary(settings: SiteRulesSettings, remotelyOff: Boolean): Copy? {
        // The count is taken for the same remote state as the mode, so the number matches the mode
        // shown.
        val count = settings.activeCount(remotelyOff)
        return when (settings.effectiveMode(remotelyOff)) {
            // Returning null lets the caller choose its own wording for the off state.
            SiteRulesMode.Off -> null
            SiteRulesMode.Bypass -> countBypass.with("n" to count)
            SiteRulesMode.OnlyListed -> countOnly.with("n" to count)
        }
    }
}
