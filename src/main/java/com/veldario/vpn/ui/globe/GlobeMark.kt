package com.veldario.vpn.ui.globe

import com.veldario.vpn.ui.copy.Copy

/** A reason the globe can show, with the text of its chip. */
enum class GlobeMark(val chip: Copy) {
    /**
     * Each chip gives Persian text first, then English.
     */
    Blocked(
        Copy("اپراتور بسته است", "Blocked by your operator"),
    ),

    NoSignal(
        Copy("بدون اینترنت", "No signal"),
    ),

    PlanEnded(
        Copy("اشتراک تمام شد", "Plan ended"),
    ),

    ServerDown(
        Copy("سرور جواب نمی‌دهد", "Server not answering"),
    ),
}
