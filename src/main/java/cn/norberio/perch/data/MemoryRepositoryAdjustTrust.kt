/*
 * Applies a bounded trust change to one character's status row and reports the stored trust and
 * how much it actually moved, keeping mood and status or filling blank ones with defaults.
 */
package cn.norberio.perch.data

import cn.norberio.perch.data.local.StatusEntity

internal suspend fun MemoryRepository.adjustTrust(
    delta: Int,
    characterId: String
): TrustAdjustment {
    val dao = statusDao
    // A single adjustment is limited to -5..15; the stored trust never drops below 0.
    val safeDelta = delta.coerceIn(-5, 15)

    val current = dao.get(characterId)
    val oldTrust = current?.trust ?: 0
    val newTrust = (oldTrust + safeDelta).coerceAtLeast(0)

    dao.upsert(
        StatusEntity(
            characterId = characterId,
            mood = current?.mood.orEmpty().ifBlank { "平静" },
            status = current?.status.orEmpty().ifBlank { "待机" },
            trust = newTrust
        )
    )

    // appliedDelta can be smaller than the clamped delta: trust 3 with delta -10 clamps to -5 and
    // floors at 0, giving -3.
    return TrustAdjustment(
        trust = newTrust,
        appliedDelta = newTrust - oldTrust
    )
}
