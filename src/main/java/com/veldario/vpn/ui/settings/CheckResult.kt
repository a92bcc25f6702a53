/*
 * Pairs each check outcome with a display tone and a two-language Copy word; only Working gets the
 * Verified tone.
 */
package com.veldario.vpn.ui.settings

import com.veldario.vpn.ui.copy.Copy
import com.veldario.vpn.ui.design.HxTone

/** The result words, each with its tone. */
enum class CheckResult(val tone: HxTone, val word: Copy) {
    Working(HxTone.Verified, Copy("سالم", "Working")),
    Blocked(HxTone.Alert, Copy("بسته", "Blocked")),
    Ended(HxTone.Alert, Copy("تمام\u200cشده", "Ended")),
    Offline(HxTone.Alert, Copy("قطع", "Offline")),
    /**
     * NotChecked alone uses the Idle tone, while the other three failures share Alert.
     */
    NotChecked(HxTone.Idle, Copy("بررسی نشد", "Not checked")),
}
