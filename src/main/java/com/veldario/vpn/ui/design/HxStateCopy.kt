package com.veldario.vpn.ui.design

import com.veldario.vpn.ui.copy.Copy

/**
 * The fixed state words announced for toggles and selections, in both
 * languages. These are plain lookups, not composables: callers pass the
 * language in and call `resolve`.
 */
object HxStateCopy {
    val on          = Copy("روشن", "On")
    val off         = Copy("خاموش", "Off")
    val selected    = Copy("انتخاب\u200cشده", "Selected")
    val notSelected = Copy("انتخاب\u200cنشده", "Not selected")
}
