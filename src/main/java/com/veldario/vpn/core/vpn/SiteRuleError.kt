/*
 * Lists the site-rule validation failures as enum constants, each carrying a fixed Persian message
 * (fa) and English message (en). The constants hold text only: no codes, limits or checks live
 * here. Because it is an enum, name and ordinal follow the declaration order, so renaming or
 * reordering constants changes those values.
 */
package com.veldario.vpn.core.vpn

/** Site rule validation errors, each with a Persian and an English message. */
enum class SiteRuleError(
    val fa: String,
    val en: String,
) {
    Unsupported(
        fa = "این نوع قانون پشتیبانی نمی\u200cشود؛ فقط نام سایت یا آی\u200cپی بنویسید",
        en = "This kind of rule isn't supported; enter a site name or an IP",
    ),
    BadSite(
        fa = "نام سایت درست نیست",
        en = "This isn't a valid site name",
    ),
    TooWide(
        fa = "خیلی کلی است؛ نام کامل سایت را بنویسید (مثلاً example.com)",
        en = "Too broad; enter a full site name (for example example.com)",
    ),
    TooLong(
        fa = "خیلی طولانی است",
        en = "Too long",
    ),
    BadIp(
        fa = "آی\u200cپی درست نیست",
        en = "This isn't a valid IP",
    ),
    AllAddresses(
        fa = "\u200e/0 یعنی کل اینترنت و پذیرفته نمی\u200cشود",
        en = "/0 means the whole internet and isn't allowed",
    ),
    /**
     * The /8 bound appears only in these two strings; nothing in this enum enforces it.
     */
    PrefixTooWide(
        fa = "این محدوده خیلی بزرگ است (حداکثر \u200e/8)",
        en = "This range is too large (/8 at most)",
    ),
    Ipv6(
        fa = "آی\u200cپی نسخهٔ ۶ پشتیبانی نمی\u200cشود؛ فقط IPv4",
        en = "IPv6 isn't supported; IPv4 only",
    ),
    ReservedRange(
        fa = "آدرس\u200cهای شبکهٔ محلی و رزروشده همیشه بدون VPN هستند",
        en = "Local and reserved addresses always skip the VPN",
    ),
    ContainsReserved(
        fa = "این محدوده آدرس\u200cهای شبکهٔ محلی یا رزروشده را هم در بر می\u200cگیرد؛ محدودهٔ کوچک\u200cتری بنویسید",
        en = "This range includes local or reserved addresses; enter a narrower range",
    ),
    ReservedHost(
        fa = "سایت\u200cهای خود برنامه همیشه کار می\u200cکنند و لازم نیست اضافه شوند",
        en = "The app's own sites always work; no need to add them",
    ),
    /**
     * The 500 count lives only in these strings, so keep both languages in step with any limit
     * change.
     */
    ListFull(
        fa = "فهرست پر است (حداکثر ۵۰۰ مورد)",
        en = "The list is full (500 entries at most)",
    );
}
