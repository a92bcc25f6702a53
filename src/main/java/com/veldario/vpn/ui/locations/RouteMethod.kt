package com.veldario.vpn.ui.locations

import com.veldario.vpn.core.vpn.XdriveTransport
import com.veldario.vpn.ui.copy.AppLanguage
import com.veldario.vpn.ui.copy.HxFormat

/**
 * The access method of one route, carried as a `▸ <method>` segment after the
 * profile name. The segment is the text after the LAST `▸`, with control
 * characters dropped, trimmed and whitespace-collapsed.
 */
object RouteMethod {

    /** The marker glyph that precedes the method segment. */
    private const val MARK = '▸'

    /** The method suffix of a profile name — after the last `▸`, or null. */
    fun of(remark: String?): String? {
        val name = remark ?: return null
        // Only the last marker counts, so an earlier ▸ stays part of the name.
        val mark = name.lastIndexOf(MARK)
        if (mark < 0) return null
        val method = name.substring(mark + 1)
            .filterNot { it.isISOControl() }
            .trim()
            .replace(Regex("\\s+"), " ")
        // A marker followed only by spaces or control characters yields null, not an empty method.
        return method.ifEmpty { null }
    }

    /** The remark for one route: a fixed XDrive remark for XDrive transports, else [name]. */
    fun remarkFor(name: String?, transport: String?): String? =
        if (XdriveTransport.isXdrive(transport)) "$MARK 📁 XDRIVE" else name

    /** A route's method plus its ordinal among routes sharing that method. */
    data class Label(val method: String, val number: Int?)

    /**
     * `id → label`, with an ordinal ONLY for routes sharing a method (numbered
     * from 1 in input order). Routes without a method segment are left out.
     */
    fun labels(remarksInOrder: List<Pair<String, String?>>): Map<String, Label> {
        val methodOf = remarksInOrder.mapNotNull { (id, remark) -> of(remark)?.let { id to it } }
        /**
         * Totals are taken first, because whether a route gets an ordinal depends on all routes,
         * not just earlier ones.
         */
        val total = methodOf.groupingBy { it.second }.eachCount()
        val seen = mutableMapOf<String, Int>()
        return methodOf.associate { (id, method) ->
            val n = seen.merge(method, 1, Int::plus)!!
            // The ordinal counts per method in input order, and a method used once gets none. For
            // example, remarks ending "▸ xhttp", "▸ ws", "▸ xhttp" give xhttp 1, ws and xhttp 2.
            id to Label(method, if (total.getValue(method) > 1) n else null)
        }
    }

    /** Row title: `xhttp 2`, or the bare method when it has no ordinal. */
    fun title(label: Label, language: AppLanguage): String {
        val n = label.number
        return if (n == null) label.method else "${label.method} ${HxFormat.number(n.toLong(), language)}"
    }
}
