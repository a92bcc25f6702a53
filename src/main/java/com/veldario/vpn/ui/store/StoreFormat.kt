package com.veldario.vpn.ui.store

import com.veldario.vpn.core.store.StoreCatalog
import com.veldario.vpn.core.store.StoreCategory
import com.veldario.vpn.core.store.StorePlan
import com.veldario.vpn.ui.copy.Copy
import kotlin.math.roundToLong

/* ============================ formatting / derivation ============================ */

/** A plan's data size as a key the UI renders against the active language. */
fun planSize(plan: StorePlan): Copy {
    val gb = plan.dataGb
    // A missing or non-positive size counts as unlimited; whole sizes pass as Long so they render
    // without a fraction.
    return if (gb == null || gb <= 0.0) StoreCopy.unlimited
    else if (gb % 1.0 == 0.0) StoreCopy.planData.with("gb" to gb.toLong())
    else StoreCopy.planData.with("gb" to gb)
}

/**
 * Effective per-GB price in [StorePlan.price]'s own currency. null when the plan has no
 * data allowance or a zero price (nothing meaningful to compare).
 */
fun perGbPrice(plan: StorePlan): Long? {
    val gb = plan.dataGb
    if (gb == null || gb <= 0.0 || plan.price <= 0L) return null
    // E.g. price 150000 over 7 GB gives 21428.57, which rounds to 21400.
    val raw = plan.price.toDouble() / gb
    // Round to the nearest hundred so the number stays clean (no long ragged tails).
    return (raw / 100.0).roundToLong() * 100L
}

/** Percent saved against [StorePlan.originalPrice], or null when there's no real discount. */
fun discountPercent(plan: StorePlan): Int? {
    val orig = plan.originalPrice ?: return null
    if (plan.price <= 0L || orig <= plan.price) return null
    // E.g. 200000 down to 150000 gives 25; 1000 down to 996 rounds to 0 and yields null.
    val pct = (((orig - plan.price) * 100.0) / orig).roundToLong().toInt()
    return pct.takeIf { it >= 1 }
}

/**
 * The plan's badge: its own trimmed badge text and/or the discount, or null when
 * neither carries any visible text.
 */
fun planBadge(plan: StorePlan): Copy? {
    val server = plan.badgeFa?.trim()?.takeIf { it.isNotEmpty() }
    val off = discountPercent(plan)?.let { StoreCopy.discount.with("pct" to it) }
    val badge = when {
        // The badge text fills only the Persian half; the English half stays empty.
        server != null && off != null -> Copy(server, "") + off
        server != null -> Copy(server, "")
        else -> off
    }
    return badge?.takeIf { it.fa.isNotBlank() || it.en.isNotBlank() }
}

/**
 * The bilingual AUTO line under the price — component-assembled only, never a server string:
 * the day count and the per-GB price, whichever are known, or an empty line when neither is.
 */
fun planMeta(plan: StorePlan): Copy {
    val parts = buildList {
        plan.days?.takeIf { it > 0 }?.let { add(StoreCopy.days.with("days" to it)) }
        perGbPrice(plan)?.let { add(StoreCopy.perGb.with("price" to it)) }
    }
    return parts.reduceOrNull { acc, next -> acc + next } ?: Copy("", "")
}

/**
 * The customer-facing plan descriptor: localized days + localized size, composed from ONE
 * side at a time — e.g. "سه روزه • ۱۵ گیگابایت" / "3-day • 15 GB". Server strings never
 * reach this; both language halves are real so a single active render can't mix scripts.
 */
fun planSummary(plan: StorePlan): Copy {
    val days = plan.days?.takeIf { it > 0 }
    return if (days != null) {
        planSize(plan) + StoreCopy.days.with("days" to days)
    } else planSize(plan)
}

/**
 * The wallet balance. Reads the wallet PAYMENT METHOD's balance first, and falls back
 * to the root field when no method row carries a balance.
 */
fun walletBalanceOf(catalog: StoreCatalog): Long? =
    catalog.methods.firstOrNull { it.id == "wallet" }?.balance ?: catalog.walletBalance

/** How far the plan's price is above the wallet balance, or null when unknown. */
fun walletShortBy(catalog: StoreCatalog, plan: StorePlan): Long? =
    walletBalanceOf(catalog)?.let { (plan.price - it).coerceAtLeast(0L) }

fun activeCategory(catalog: StoreCatalog, chosen: String?, selectedPlanId: String?): StoreCategory? {
    // Empty buckets carry no plans, so they must not own the default tab — the
    // shop would open onto a dead-end hint while the plans sit in the next one.
    val categories = catalog.categories.filter { it.plans.isNotEmpty() }
    // The null check keeps a missing choice from matching by slug.
    return categories.firstOrNull { it.slug == chosen && chosen != null }
        // Default to the category that holds the already-chosen plan, else the first
        // bucket that has plans.
        ?: categories.firstOrNull { cat -> cat.plans.any { it.id == selectedPlanId } }
        ?: categories.firstOrNull()
}

fun storeBar(catalog: StoreCatalog?, selectedPlanId: String?): StoreBar {
    val plan = selectedPlanId?.let { catalog?.plan(it) }
    // A free or zero-priced plan is selected but not priced.
    return StoreBar(plan = plan, enabled = plan != null && plan.price > 0L)
}

fun checkoutOf(
    catalog: StoreCatalog,
    plan: StorePlan,
    method: String,
    linked: Boolean,
    link: LinkUi,
    placing: Boolean,
): Checkout {
    // A store that lists no payment methods is treated as card-capable.
    val hasCard = catalog.offers("card") || catalog.methods.isEmpty()
    val hasWallet = catalog.offers("wallet")
    val walletShort = if (hasWallet && linked) walletShortBy(catalog, plan) else null
    // An unlinked customer has no known balance, so the wallet counts as able to pay; a linked one
    // needs a zero shortfall, and a null balance means it can't pay.
    val walletPays = hasWallet && (!linked || walletShort == 0L)
    // A card-capable store defaults to the card method; the wallet is selectable but is
    // not the default, and it's never AUTO-picked when the balance is short — that's the
    // "insufficient" state the UI must explain.
    val effective = when {
        // A wallet choice is kept only when it can pay; otherwise the card takes over if offered.
        method == "wallet" && walletPays -> "wallet"
        hasCard -> "card"
        walletPays -> "wallet"
        else -> method
    }
    val action = when {
        // Must precede the plain unlinked case, or a pending link would show LinkAndPay again.
        !linked && link is LinkUi.Waiting -> CheckoutAction.ReopenBot
        !linked -> CheckoutAction.LinkAndPay
        // No action when the chosen method cannot complete payment.
        effective == "wallet" && !walletPays -> CheckoutAction.None
        effective == "card" && !hasCard -> CheckoutAction.None
        else -> CheckoutAction.Pay
    }
    // Busy while a payment is being placed, or while an unlinked customer's link request is in flight.
    val linking = (!linked && link == LinkUi.Requesting)
    return Checkout(action, effective, walletShort, hasWallet, hasCard, placing || linking)
}
