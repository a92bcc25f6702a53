/*
 * Keeps copies of failover plans under random UUID launch ids, each retrievable once. putPlan
 * first drops expired entries, stores the plan with a rising insertion number and a 120-second
 * expiry, then evicts the oldest beyond eight. consumePlan and discard remove by id; state is a
 * shared ConcurrentHashMap plus an AtomicLong.
 */
package com.veldario.vpn.core.vpn

import com.veldario.vpn.core.model.VpnProfile
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * One-time, bounded handoff of a resolved failover plan keyed by a `launchId`.
 *
 * The pending plans are bounded by [MAX_PENDING_PROFILES] and TTL-pruned so abandoned
 * entries do not accumulate.
 */
internal object VpnProfileHandoff {
  private val profiles = ConcurrentHashMap<String, HandoffEntry>()
  private val insertionCounter = AtomicLong(0L)

  fun putPlan(plan: List<VpnProfile>, nowMillis: Long = System.currentTimeMillis()): String {
    pruneExpired(nowMillis)
    val launchId = UUID.randomUUID().toString()
    profiles[launchId] = HandoffEntry(
      profiles = plan.toList(),
      insertionOrder = insertionCounter.incrementAndGet(),
      expiresAtMillis = nowMillis + HANDOFF_TTL_MILLIS,
    )
    pruneOverflow()
    return launchId
  }

  fun consumePlan(
    launchId: String?,
    nowMillis: Long = System.currentTimeMillis(),
  ): List<VpnProfile>? {
    if (launchId.isNullOrBlank()) return null
    // Removing before the expiry check drops expired entries too, and the atomic remove hands one
    // id to at most one caller.
    val entry = profiles.remove(launchId) ?: return null
    return if (entry.isExpired(nowMillis)) null else entry.profiles
  }

  fun discard(launchId: String?) {
    if (launchId.isNullOrBlank()) return
    profiles.remove(launchId)
  }

  fun clear() {
    profiles.clear()
    insertionCounter.set(0L)
  }

  private fun pruneExpired(nowMillis: Long) {
    profiles.entries.removeIf { it.value.isExpired(nowMillis) }
  }

  private fun pruneOverflow() {
    val excess = profiles.size - MAX_PENDING_PROFILES
    if (excess <= 0) return
    // Evicts lowest insertion numbers first, key breaking ties; remove(key, value) leaves entries
    // changed meanwhile alone.
    profiles.entries
      .sortedWith(compareBy<MutableMap.MutableEntry<String, HandoffEntry>> { it.value.insertionOrder }.thenBy { it.key })
      .take(excess)
      .forEach { entry -> profiles.remove(entry.key, entry.value) }
  }

  private const val MAX_PENDING_PROFILES = 8
  private const val HANDOFF_TTL_MILLIS = 120_000L

  private data class HandoffEntry(
    val profiles: List<VpnProfile>,
    val insertionOrder: Long,
    val expiresAtMillis: Long,
  ) {
    /**
     * Strictly greater: put at 0, the plan is consumable at 120000 but not 120001.
     */
    fun isExpired(nowMillis: Long): Boolean = nowMillis > expiresAtMillis
  }
}
