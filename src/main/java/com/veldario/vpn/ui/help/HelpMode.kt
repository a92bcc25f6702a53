package com.veldario.vpn.ui.help

import com.veldario.vpn.ui.copy.AppCopy
import com.veldario.vpn.ui.copy.Copy

/** Variants of the help screen, each with its title and screen tag. */
enum class HelpMode(val title: Copy, val screenTag: String) {
    /**
     * Tags are literal strings separate from the constant names, so renaming a constant keeps its
     * tag.
     */
    Help(AppCopy.help, "screen_help"),
    Support(AppCopy.support, "screen_support"),
    Report(AppCopy.reportBug, "screen_report_bug"),
}
