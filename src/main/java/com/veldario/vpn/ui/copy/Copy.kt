package com.veldario.vpn.ui.copy

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalLayoutDirection

/**
 * A single piece of user-facing copy in both languages.
 *
 * The [fa] text is the Persian copy; [en] is the English one.
 */
@Immutable
data class Copy(
    val fa: String,
    val en: String,
) {
    /** Resolve against an explicitly chosen language — used off the composition tree too. */
    fun resolve(language: AppLanguage): String = if (language == AppLanguage.Fa) fa else en

    /**
     * Substitute `{name}` tokens with locale-formatted values.
     *
     * A null value is substituted as an empty string.
     */
    fun with(vararg values: Pair<String, Any?>): Copy = Copy(
        fa = fill(fa, AppLanguage.Fa, values),
        en = fill(en, AppLanguage.En, values),
    )

    /**
     * Each half is joined under its own language, so Persian only combines with Persian and
     * English with English.
     */
    operator fun plus(other: Copy): Copy = Copy(
        fa = HxFormat.join(listOf(fa, other.fa), AppLanguage.Fa),
        en = HxFormat.join(listOf(en, other.en), AppLanguage.En),
    )

    private fun fill(template: String, language: AppLanguage, values: Array<out Pair<String, Any?>>): String {
        var out = template
        values.forEach { (key, value) ->
            val rendered = when (value) {
                null -> ""
                is Copy -> value.resolve(language)
                is Int, is Long, is Short -> HxFormat.number((value as Number).toLong(), language)
                is Double -> HxFormat.decimal(value, 1, language)
                is Float -> HxFormat.decimal(value.toDouble(), 1, language)
                else -> value.toString()
            }
            // Pairs are applied in order. A later pair also replaces `{key}` tokens that an
            // earlier value brought in, a repeated key only takes effect the first time, and
            // tokens with no pair stay as written.
            out = out.replace("{$key}", rendered)
        }
        return out
    }

    companion object {
        /** Copy with one wording for both languages. */
        fun same(text: String): Copy = Copy(fa = text, en = text)
    }
}

/** The active app language. Persian by default. */
val LocalAppLanguage = staticCompositionLocalOf { AppLanguage.Fa }

/** The active language, for the rare place that must branch on something other than [text] output. */
val currentLanguage: AppLanguage
    @Composable
    @ReadOnlyComposable
    get() = LocalAppLanguage.current

/** Resolve [this] against the active language. The one call screens make to speak. */
@Composable
@ReadOnlyComposable
fun Copy.text(): String = resolve(LocalAppLanguage.current)

/** The same as [Copy.text], in the call form most screens use. */
@Composable
@ReadOnlyComposable
@JvmName("textOf")
fun text(copy: Copy): String = copy.text()

/**
 * Provide the language **and** its layout direction to everything beneath.
 *
 * Layout direction follows the *selected language*, not the device.
 */
@Composable
fun ProvideAppLanguage(language: AppLanguage, content: @Composable () -> Unit) {
    // Both locals are set together so text and direction cannot disagree. Because the local is
    // static, changing the language recomposes the whole subtree.
    CompositionLocalProvider(
        LocalAppLanguage provides language,
        LocalLayoutDirection provides language.layoutDirection,
        content = content,
    )
}
