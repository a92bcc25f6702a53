package com.veldario.vpn.core.network

import com.veldario.vpn.core.vpn.NetworkIdentity
import com.veldario.vpn.platform.Context
import java.util.Collections
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Net-Status banner — server-authored banners, e.g. for a specific carrier.
 *
 * Server: GET {base}/net-status?install_id=<id>&asn=<asn>
 *
 * Dismissal is remembered by id so a dismissed banner doesn't re-show, but a
 * banner with a new id does.
 */
object NetStatus {

    @Serializable
    data class Banner(
        val active: Boolean = false,
        val id: String? = null,
        val level: String? = null,
        val carrier: String? = null,
        @SerialName("title_fa") val titleFa: String? = null,
        @SerialName("body_fa") val bodyFa: String? = null,
        val since: String? = null,
    )

    private val shown = MutableStateFlow<Banner?>(null)
    /** Non-null = a banner to show. Already filtered for dismissal + active. */
    val banner: StateFlow<Banner?> = shown.asStateFlow()

    /** In-memory dismissed ids. */
    private val hidden = Collections.synchronizedSet(LinkedHashSet<String>())

    /**
     * Returns null for malformed JSON, an inactive banner, or one missing id or Farsi title, so
     * refresh treats all of these as nothing to show.
     */
    internal fun parse(body: String): Banner? =
        runCatching { V22Features.json.decodeFromString(Banner.serializer(), body) }.getOrNull()
            ?.takeIf { it.active && !it.id.isNullOrBlank() && !it.titleFa.isNullOrBlank() }

    /** Sends install_id and the known ASN. Best-effort. */
    suspend fun refresh(context: Context) {
        // Turning the feature off clears any banner already showing.
        if (!V22Features.current.netStatus) { shown.value = null; return }
        val installId = V22Features.installId(context) ?: return
        val url = V22Features.scopedUrl(
            "net-status",
            mapOf("install_id" to installId, "asn" to NetworkIdentity.knownAsn()?.toString()),
        )
        val body = V22Features.get(url) ?: return   // null on failure → keep last shown
        val parsed = parse(body)
        // Unlike a failed fetch, a body that parses to nothing clears the current banner, and a
        // dismissed id stays hidden.
        shown.value = if (parsed != null && parsed.id !in hidden) parsed else null
    }

    /** Hide the current banner by id; remembered so it doesn't come back. */
    fun hide(id: String?) {
        if (id.isNullOrBlank()) return
        hidden.add(id)
        // Clears only when the dismissed id is the one showing; other ids are still remembered for
        // later refreshes.
        if (shown.value?.id == id) shown.value = null
    }

    /** Test seam. */
    internal fun setForTest(b: Banner?) { shown.value = b; hidden.clear() }
}
