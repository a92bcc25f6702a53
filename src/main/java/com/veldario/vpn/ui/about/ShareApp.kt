package com.veldario.vpn.ui.about

import com.veldario.vpn.brand.AppBrand
import com.veldario.vpn.ui.copy.Copy

/**
 * Texts and the per-brand download link for sharing the app; the link is null
 * for brands that have no download page.
 */
object ShareApp {

    /**
     * A getter, not a stored value, so each read follows AppBrand.current; any brand not matched
     * below gets null.
     */
    val downloadUrl: String?
        get() = when (AppBrand.current.key) {
            AppBrand.veldario.key -> "https://vpn-brand-a.example/app"
            AppBrand.wedBaZ.key -> "https://vpn-brand-b.example"
            else -> null
        }

    val title = Copy("معرفی برنامه به دوستان", "Share the app")
    val rowSub = Copy("لینک دانلود و کد QR برای دوستانتان", "The download link and a QR code for your friends")
    val intro = Copy(
        "دوستانتان می\u200cتوانند این کد را با گوشی اسکن کنند یا لینک را باز کنند و برنامه را دانلود کنند.",
        "Your friends can scan this code with their phone or open the link to download the app.",
    )
    val copyLink = Copy("کپی لینک", "Copy link")
    val copied = Copy("لینک کپی شد", "Link copied")
}
