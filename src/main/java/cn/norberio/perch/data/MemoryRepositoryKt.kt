/*
 * Converts stored memory and memory-config rows into domain models by copying each field one to
 * one.
 */
package cn.norberio.perch.data

import cn.norberio.perch.data.local.MemoryConfigEntity
import cn.norberio.perch.data.local.MemoryEntity

internal fun MemoryEntity.toDomain(): MemoryItem = MemoryItem(
    id = id,
    characterId = characterId,
    type = memoryType,
    content = content,
    weight = weight,
    timestamp = timestamp
)

internal fun MemoryConfigEntity.toDomain(): MemoryConfig = MemoryConfig(
    characterId = characterId,
    shortTermTriggerRounds = shortTermTriggerRounds,
    shortTermMaxCount = shortTermMaxCount,
    midTermMaxCount = midTermMaxCount,
    longTermMaxCount = longTermMaxCount,
    historyCutoff = historyCutoff
)
