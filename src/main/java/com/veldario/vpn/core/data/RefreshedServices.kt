/*
 * Turns a detected subscription answer into the services that replace the held ones, in detected
 * order; all of them share the answer's usage, announcement, signed flag, source URL, signature
 * and names, and differ only in config, index and row identity.
 */
package com.veldario.vpn.core.data

import com.veldario.vpn.core.model.SubscriptionStatus

// Builds one service per detected config, reusing the row tag and identity of a held row where the
// config at that index continues one, and keeping a held service's disabled state.
internal fun ManualVeldarioRepository.refreshedServices(
    detected: ManualVeldarioRepository.ManualDetectedConfigs,
    continued: Map<Int, ManualSubscriptionIdentity.HeldRow>,
    freshTags: List<String>,
    url: String,
    freshSignature: String,
    existingGroupName: String,
    accountName: String,
    announcementReadById: Map<String, Boolean>,
    heldById: Map<String, ManualVeldarioRepository.ManualService>,
): List<ManualVeldarioRepository.ManualService> {
    // A missing or false read flag yields false, so a new notice starts unread.
    val announcement = detected.announcement?.let { it.copy(read = announcementReadById[it.id] == true) }
    val out = ArrayList<ManualVeldarioRepository.ManualService>(detected.configs.size)
    for ((index, uri) in detected.configs.withIndex()) {
        // Without a continued row, the tag comes from freshTags[index], so that list must reach
        // each such index.
        val held = continued[index]
        // A held row absent from heldById keeps its tag but gets no existing id and is not
        // disabled.
        val existing = held?.let { heldById[it.id] }
        out.add(
            manualService(
                uri,
                null,
                detected.usage,
                announcement,
                existingId = existing?.subscription?.id,
                rowTag = held?.rowTag ?: freshTags[index],
                disabled = existing?.subscription?.status == SubscriptionStatus.Disabled,
                importIndex = index,
                importedCount = detected.configs.size,
                sourceUrl = url,
                groupSignature = freshSignature,
                groupName = existingGroupName,
                accountName = accountName,
                signedSource = detected.signed,
            ),
        )
    }
    return out
}
