package com.veldario.vpn.ui.globe

import com.veldario.vpn.ui.copy.Copy

/**
 * Bilingual copy for the globe UI (fa primary · en muted).
 */
public object GlobeCopy {
    /** Label for showing the route. */
    val showRoute: Copy = Copy("نمایش مسیر", "Show route")

    /** Label for showing the exit. */
    val showExit: Copy = Copy("نمایش خروجی", "Show exit")

    /** Flight endpoint label (the origin pin). */
    val origin: Copy = Copy("مبدأ", "Origin")

    /** Flight endpoint label (the destination pin). */
    val exit: Copy = Copy("خروجی", "Exit")
}
