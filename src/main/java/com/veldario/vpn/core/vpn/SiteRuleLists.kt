package com.veldario.vpn.core.vpn

import com.veldario.vpn.core.model.SiteRulesMode
import java.net.IDN

/** Структурные операции над записями списков правил. */
object SiteRuleLists {
    /** IP-записи начинаются с цифры ASCII, остальное (`domain:…`, `full:…`) — домены. */
    fun isIp(entry: String): Boolean = entry.firstOrNull()?.let { it in '0'..'9' } == true

    fun domains(entries: List<String>): List<String> = entries.filterNot { isIp(it) }
    fun ips(entries: List<String>): List<String> = entries.filter { isIp(it) }

    fun remove(entries: List<String>, drop: Collection<String>): List<String> {
        // Every occurrence of a dropped value is removed, duplicates included.
        val gone = drop.toSet()
        return entries.filterNot { it in gone }
    }

    /** Компактное отображение для строки списка: IP без `/32`, домены в юникоде, без префиксов `domain:`/`full:`. */
    fun display(entry: String): String {
        if (isIp(entry)) return entry.removeSuffix("/32")
        val host = entry.removePrefix("domain:").removePrefix("full:")
        // If IDN conversion fails, the ASCII host is shown with its prefix stripped.
        return runCatching { IDN.toUnicode(host, IDN.ALLOW_UNASSIGNED) }
            .getOrDefault(host)
    }

    /** Запись точного хоста (`full:`). */
    fun isExactHost(entry: String): Boolean = entry.startsWith("full:")

    /** Более общая запись, уже покрывающая [entry] (`domain:` — по суффиксу, `/24` — по сети). */
    fun coveredBy(entry: String, list: Collection<String>): String? =
        list.firstOrNull { it != entry && covers(it, entry) }

    fun covers(wide: String, narrow: String): Boolean {
        if (wide == narrow) return true
        // Кроссфамильных покрытий нет: domain: — только хосты, CIDR — только IPv4.
        if (isIp(wide) != isIp(narrow)) return false
        if (isIp(wide)) {
            val (wNet, wPrefix) = cidr(wide) ?: return false
            val (nNet, nPrefix) = cidr(narrow) ?: return false
            // A wider entry needs a prefix no longer than the narrow one, so a /24 never covers a
            // /16.
            return wPrefix <= nPrefix && (nNet and ipv4Mask(wPrefix)) == wNet
        }
        // Only domain: entries cover others; a full: entry covers nothing but an identical entry.
        if (!wide.startsWith("domain:")) return false
        val w = wide.removePrefix("domain:")
        val n = narrow.removePrefix("domain:").removePrefix("full:")
        // Matching at a dot boundary lets domain:example.com cover full:a.example.com but not
        // full:badexample.com.
        return n == w || n.endsWith(".$w")
    }

    private fun cidr(entry: String): Pair<Long, Int>? {
        val addr = entry.substringBefore('/').split('.')
        // No slash means a single host (/32); a bad prefix or address gives null, so nothing is
        // covered.
        val prefix = entry.substringAfter('/', "32").toIntOrNull() ?: return null
        if (addr.size != 4 || addr.any { it.toIntOrNull() == null }) return null
        return ipv4Value(addr) to prefix
    }

    /**
     * Короткая сводка в диагностический отчёт: `site_rules=<ключ режима>/<домены>d+<IP>ip`
     * или `site_rules=off`.
     */
    fun reportLine(mode: SiteRulesMode, entries: List<String>): String =
        if (mode == SiteRulesMode.Off || entries.isEmpty()) "site_rules=off"
        else "site_rules=${mode.key}/${domains(entries).size}d+${ips(entries).size}ip"
}
