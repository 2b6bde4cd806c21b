package cn.norberio.perch.data

import androidx.room.withTransaction
import cn.norberio.perch.data.local.PerchDatabase

// Removes a custom operator and every row that belongs to it.
internal suspend fun deleteEverywhereBlock(
    persona: Persona,
    database: PerchDatabase,
    entityId: String
) {
    // Atomic delete, so a failure leaves no partial state behind.
    database.withTransaction {
        // Child rows go first and the operator row itself last, so no dependent rows are left
        // pointing at a missing operator. The persona parameter is not read here.
        database.conversationDao().deleteForOperator(entityId)
        database.pendingMessageDao().clearForOperator(entityId)
        database.memoryDao().deleteByCharacter(entityId)
        database.statusDao().delete(entityId)
        // memory_config / trust_event / lore_entry / portrait cleanup.
        database.memoryConfigDao().delete(entityId)
        database.trustEventDao().deleteByCharacter(entityId)
        database.loreEntryDao().deleteByOperator(entityId)
        database.operatorPortraitDao().deleteByCharacter(entityId)
        // Only the custom operator row is removed, after all its dependent rows.
        database.operatorDao().deleteCustomById(entityId)
    }
}
