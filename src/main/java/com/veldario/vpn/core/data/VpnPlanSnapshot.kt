package com.veldario.vpn.core.data

import com.veldario.vpn.core.model.VpnProfile
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class VpnPlanSnapshot(
    val profiles: List<VpnProfile>,
    val selectedLocationLabel: String = "",
    @SerialName("active_profile_id") val activeProfileId: String? = null,
    @SerialName("active_runtime_candidate_key") val activeRuntimeCandidateKey: String? = null,
    val userWantsConnection: Boolean = false,
    val generation: Int = 0,
    @SerialName("reconnect_round") val reconnectRound: Int = 0
)

/** The profile the plan marks active, or its first one when none is marked or the mark is stale. */
fun activeProfileOrFirst(snapshot: VpnPlanSnapshot): VpnProfile? =
    snapshot.activeProfileId?.let { profileForId(snapshot, it) } ?: snapshot.profiles.firstOrNull()

/** The plan's profile with [id], if it holds one. */
fun profileForId(snapshot: VpnPlanSnapshot, id: String): VpnProfile? = snapshot.profiles.firstOrNull { it.id == id }
