package com.veldario.vpn.ui.connect

import com.veldario.vpn.brand.brandEn
import com.veldario.vpn.brand.brandFa
import com.veldario.vpn.ui.copy.AppCopy
import com.veldario.vpn.ui.copy.AppLanguage
import com.veldario.vpn.ui.copy.Copy
import com.veldario.vpn.ui.copy.HxFormat
import com.veldario.vpn.ui.design.HxIcons
import com.veldario.vpn.ui.model.ServiceSummary
import com.veldario.vpn.ui.store.StoreCopy

/**
 * Pick which in-app banner to show on Connect: the first candidate, in priority order, the user
 * hasn't already dismissed. [candidates] must be passed most-important first.
 */
fun pickBanner(candidates: List<ConnectBanner>, dismissed: Set<String>): ConnectBanner? =
    candidates.firstOrNull { it.key !in dismissed }

/**
 * Per-language banner texts. A null [BannerContent.message] means the banner has no secondary line.
 */
fun bannerContent(banner: ConnectBanner, lang: AppLanguage): BannerContent = when (banner) {
    is ConnectBanner.Expired -> BannerContent(
        BannerCopy.expired.resolve(lang),
        BannerCopy.expiredSentence.with("name" to banner.service.name).resolve(lang),
        BannerCopy.renew.resolve(lang),
        HxIcons.renew,
        warn = false,
    )
    is ConnectBanner.ExpiringSoon -> BannerContent(
        expiringTitle(banner.service).resolve(lang),
        BannerCopy.renewNow.resolve(lang),
        BannerCopy.renew.resolve(lang),
        HxIcons.timer,
        warn = true,
    )
    is ConnectBanner.Update -> when {
        // The downloaded update is ready to install.
        banner.update.ready -> BannerContent(
            BannerCopy.updateReady.resolve(lang),
            BannerCopy.updateInstallReady.resolve(lang),
            BannerCopy.install.resolve(lang),
            HxIcons.update,
            warn = true,
        )
        // Mid-download: show progress, no action.
        banner.update.downloading -> BannerContent(
            BannerCopy.updateReady.resolve(lang),
            BannerCopy.updateDownloading.with("percent" to HxFormat.percent(banner.update.progress.toDouble(), lang)).resolve(lang),
            null,
            HxIcons.download,
            warn = false,
        )
        // Offer up for download: title, optional version line, an update button.
        else -> BannerContent(
            BannerCopy.updateReady.resolve(lang),
            banner.update.versionLabel?.let { HxFormat.ltr(it) },
            BannerCopy.update.resolve(lang),
            HxIcons.update,
            warn = true,
        )
    }
    // Panel unreachable — warn + Retry.
    is ConnectBanner.PanelOffline -> BannerContent(
        BannerCopy.panelOffline.resolve(lang),
        BannerCopy.panelOfflineSentence.resolve(lang),
        AppCopy.retry.resolve(lang),
        HxIcons.panelOffline,
        warn = true,
    )
    // "Faster route available".
    ConnectBanner.FasterRoute -> BannerContent(
        BannerCopy.fasterRoute.resolve(lang),
        BannerCopy.fasterRouteSentence.resolve(lang),
        BannerCopy.switchNow.resolve(lang),
        HxIcons.bolt,
        warn = true,
    )
    // Server-pushed announcement: server title/detail/CTA shown as-is; CTA only when it has a target.
    is ConnectBanner.Announcement -> BannerContent(
        banner.title,
        banner.detail.takeIf { it.isNotBlank() },
        banner.ctaLabel?.takeIf { it.isNotBlank() && banner.ctaUrl != null },
        HxIcons.bell,
        warn = true,
    )
    // Notifications are turned off.
    ConnectBanner.NotificationsOff -> BannerContent(
        BannerCopy.notificationsOff.resolve(lang),
        BannerCopy.notificationsOffSentence.resolve(lang),
        BannerCopy.turnOn.resolve(lang),
        HxIcons.bell,
        warn = true,
    )
    // Buy-page promo offer. Title/sentence vary by promo state; an ended offer is not warn-toned.
    // The sentence builds from the shared StoreCopy price line.
    is ConnectBanner.BuyPromo -> BannerContent(
        when {
            // Ended is checked before strong, so an ended offer always gets the ended title even
            // when it is also strong. The warn flag below is off in that case too.
            banner.ended -> StoreCopy.promoEndedTitle
            // An offer that is neither ended nor strong falls through to the soft title.
            banner.strong -> StoreCopy.promoStrongTitle
            else -> StoreCopy.promoSoftTitle
        }.resolve(lang),
        when {
            // A missing price is checked first because both later branches build a price line from
            // cheapestPrice. This branch wins whether the offer is strong, soft or ended.
            banner.cheapestPrice == null -> StoreCopy.promoNoPrice
            // The price line is a nested Copy passed as the "price" argument. It is resolved with
            // the outer text by the single resolve(lang) after the when, so both parts use the
            // same language. An ended offer that has a price still reaches this branch or the next
            // one.
            banner.strong -> StoreCopy.promoStrongSentence.with("price" to StoreCopy.price.with("amount" to banner.cheapestPrice))
            else -> StoreCopy.promoFrom.with("price" to StoreCopy.price.with("amount" to banner.cheapestPrice))
        }.resolve(lang),
        StoreCopy.promoAction.resolve(lang),
        HxIcons.gift,
        warn = !banner.ended,
    )
    // Referral gift: the reward is the title, the brand line is the sentence.
    is ConnectBanner.GiftOffer -> BannerContent(
        StoreCopy.giftTitle.with("gb" to banner.dataGb, "days" to banner.days).resolve(lang),
        StoreCopy.giftBannerSentence.with("brand" to Copy(brandFa, brandEn)).resolve(lang),
        StoreCopy.giftBannerAction.resolve(lang),
        HxIcons.gift,
        warn = true,
    )
    // Sponsored banner: title shown as-is; CTA only when it has a target.
    is ConnectBanner.Ad -> BannerContent(
        banner.title,
        banner.text.takeIf { it.isNotBlank() },
        banner.ctaLabel?.takeIf { it.isNotBlank() && banner.ctaUrl != null },
        HxIcons.gift,
        warn = true,
    )
}

/** Time-left title when three days or fewer remain, otherwise the low-data title. */
fun expiringTitle(service: ServiceSummary): Copy {
    // An unknown daysLeft (null) counts as not low on time. For example, 3 days left shows the
    // time-left title, while 4 days left or null shows the low-data title.
    val lowTime = service.daysLeft?.let { it <= 3 } ?: false
    // The time-left title uses the service's own timeLabel, not daysLeft.
    return if (lowTime) BannerCopy.expiringSoon.with("time" to service.timeLabel)
    else BannerCopy.dataLow.with("data" to service.dataLabel)
}
