/*
 * Records one trust change for a character as a stored event, and skips changes of zero.
 */
package cn.norberio.perch.data

import cn.norberio.perch.data.local.TrustEventEntity

private class RecordTrustEventAction(
    private val delta: Int,
    private val repository: MemoryRepository,
    private val characterId: String,
    private val fact: String,
    private val createdAt: Long
) {
    suspend fun run() {
        if (delta == 0) return
        repository.trustEventDao.insert(
            TrustEventEntity(
                characterId = characterId,
                delta = delta,
                fact = fact.trim().take(80).ifBlank { "关系出现变化" },
                createdAt = createdAt
            )
        )
    }
}
