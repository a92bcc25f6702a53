package com.veldario.vpn.core.data

import com.veldario.vpn.core.network.SubscriptionSignatureV2
import com.veldario.vpn.platform.Context
import com.veldario.vpn.platform.SharedPreferences
import java.net.URI
import java.util.concurrent.ConcurrentHashMap

/**
 * Кэш зеркал подписок: для каждой ссылки хранятся базы зеркал, по которым её
 * можно запросить, и последнее ответившее зеркало.
 *
 * Ключ — первые 24 символа SHA-256 от ссылки. Значение — базы, которые этот
 * линк отдавал последним.
 */
object SubscriptionMirrors {
    private const val FILE = "veldario_sub_mirrors_v1"
    /**
     * Storing a new key at 32 keys first removes one existing key; the in-memory map has no limit.
     */
    private const val MAX_ENTRIES = 32

    @Volatile
    private var prefs: SharedPreferences? = null
    private val memory = ConcurrentHashMap<String, Entry>()

    data class Entry(val mirrors: List<String>, val preferred: String?)

    fun init(context: Context) {
        // If preferences cannot be opened, prefs stays null and mirrors live only in memory for
        // this process.
        prefs = runCatching { context.getSharedPreferences(FILE, Context.MODE_PRIVATE) }.getOrNull()
    }

    /**
     * Адреса, которыми можно заменить домен [link] при недоступности основного.
     * Если кэша нет (зеркала не сохранены) — возвращает только сам [link].
     */
    fun candidates(link: String): List<String> {
        val entry = read(keyOf(link)) ?: return listOf(link)
        val ownBase = baseOf(link)
        // Последнее удачное зеркало идёт первым, затем сама ссылка, затем остальные зеркала.
        val ordered = buildList {
            // The preferred base is used only while it is still listed and differs from the link's
            // own base.
            entry.preferred?.takeIf { it != ownBase && it in entry.mirrors }?.let { add(it) }
            // null stands for the original link itself and is mapped back to it below.
            add(null)
            entry.mirrors.filter { it != ownBase }.forEach { add(it) }
        }
        return ordered
            .map { base -> base?.let { onMirror(link, it) } ?: link }
            // Один адрес — одна попытка.
            .distinct()
    }

    /**
     * Сохранить список зеркал для [link]. [answeredBy] — адрес, который ответил:
     * его база, если она среди зеркал, идёт первой при следующем запросе.
     */
    fun remember(link: String, mirrors: List<String>, answeredBy: String?) {
        // Only bases that parseMirrors accepts get stored; an empty result deletes the entry, so
        // candidates returns the bare link.
        val clean = mirrors.joinToString(",").let(SubscriptionSignatureV2::parseMirrors)
        write(
            keyOf(link),
            if (clean.isEmpty()) {
                null
            } else {
                Entry(clean, answeredBy?.let(::baseOf)?.takeIf { it != baseOf(link) && it in clean })
            },
        )
    }

    private fun keyOf(link: String): String =
        SubscriptionSignatureV2.sha256Hex(link.trim().toByteArray(Charsets.UTF_8)).take(24)

    /**
     * Подставить базу зеркала под путь и query исходной ссылки.
     */
    internal fun onMirror(link: String, base: String): String {
        val uri = runCatching { URI(link.trim()) }.getOrNull() ?: return link
        val query = uri.rawQuery?.let { "?$it" }.orEmpty()
        // Example: base "b/", path "/s" and query "k=1" give "b/s?k=1".
        return base.trimEnd('/') + (uri.rawPath ?: "") + query
    }

    /** `https://host[:port]` без завершающего слеша; "" для кривого URL. */
    internal fun baseOf(url: String): String {
        val uri = runCatching { URI(url.trim()) }.getOrNull() ?: return ""
        val host = uri.host?.lowercase() ?: return ""
        // Port 443 and no port both give no suffix, and the scheme is always written as https.
        val port = if (uri.port == -1 || uri.port == 443) "" else ":${uri.port}"
        return "https://$host$port"
    }

    private fun read(key: String): Entry? {
        memory[key]?.let { return it }
        val joined = runCatching { prefs?.getString(key, null) }
            .getOrNull() ?: return null
        val lines = joined.split('\n')
        val mirrors = lines.drop(1).filter { it.isNotBlank() }
        val preferred = lines.first().takeIf { it.isNotBlank() }
        val entry = Entry(mirrors, preferred)
        memory[key] = entry
        return entry
    }

    private fun write(key: String, entry: Entry?) {
        if (entry == null) {
            memory.remove(key)
        } else {
            memory[key] = entry
        }
        val store = prefs ?: return
        runCatching {
            val editor = store.edit()
            if (entry == null) {
                editor.remove(key)
            } else {
                val keys = store.all.keys
                if (key !in keys && keys.size >= MAX_ENTRIES) {
                    keys.firstOrNull()?.let { editor.remove(it) }
                }
                // Первая строка — preferred (пустая, если его нет), дальше по строке на зеркало.
                editor.putString(key, (listOf(entry.preferred.orEmpty()) + entry.mirrors).joinToString("\n"))
            }
            // Failures here are swallowed; memory is already updated, so this process keeps the
            // new value.
            editor.apply()
        }
    }

    internal fun resetForTest() {
        memory.clear()
        prefs = null
    }
}
