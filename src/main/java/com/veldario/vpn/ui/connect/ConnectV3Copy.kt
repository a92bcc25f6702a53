/*
 * Holds the Persian and English text pairs for the connect screen as Copy values, some carrying
 * brace placeholders such as {countries}.
 */
package com.veldario.vpn.ui.connect

import com.veldario.vpn.ui.copy.Copy

object ConnectV3Copy {
    val bestSub = Copy(
        fa = "کشوری که روی این شبکه کار می‌کند را خودمان انتخاب می‌کنیم",
        en = "We pick the country that works on this network",
    )

    /**
     * Carries two placeholders, {countries} and {routes}; poolCountries below keeps only the
     * country count.
     */
    val pool = Copy(
        fa = "{countries} کشور، {routes} مسیر",
        en = "{countries} countries · {routes} routes",
    )

    val poolCountries = Copy(fa = "{countries} کشور", en = "{countries} countries")

    val checkingCountries = Copy(
        fa = "بررسی اینکه کدام کشورها کار می‌کنند…",
        en = "Checking which countries work…",
    )

    /**
     * The {country} placeholder names the country currently being tried.
     */
    val trying = Copy(fa = "امتحان {country}…", en = "Trying {country}…")

    val cancel = Copy(fa = "لغو", en = "Cancel")

    val timeLeft = Copy(fa = "زمان مانده", en = "Time left")

    val dataLeft = Copy(fa = "حجم مانده", en = "Data left")

    val unlimited = Copy(fa = "نامحدود", en = "Unlimited")

    val session = Copy(fa = "مدت اتصال", en = "Session")

    val cityUnknown = Copy(
        fa = "خروجی امن",
        en = "Secure exit",
    )
}
