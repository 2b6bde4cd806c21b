/*
 * Declares the Room queries for messages queued in pending_message: an upsert, two identically
 * ordered reads per conversation (a live Flow and a one-shot list), and deletes by id,
 * conversation, operator or all rows.
 */
package cn.norberio.perch.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface PendingMessageDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entity: PendingMessageEntity)

    /**
     * Ties on createdAt fall back to rowid, so equal timestamps still come back in a stable order.
     */
    @Query(
        "SELECT * FROM pending_message WHERE conversationId = :conversationId ORDER BY createdAt ASC, rowid ASC",
    )
    fun observeByConversation(conversationId: String): Flow<List<PendingMessageEntity>>

    @Query(
        "SELECT * FROM pending_message WHERE conversationId = :conversationId ORDER BY createdAt ASC, rowid ASC",
    )
    suspend fun listByConversation(conversationId: String): List<PendingMessageEntity>

    @Query("DELETE FROM pending_message WHERE id = :id")
    suspend fun delete(id: String)

    @Query("DELETE FROM pending_message WHERE conversationId = :conversationId")
    suspend fun clearConversation(conversationId: String)

    /**
     * Finds rows through the conversation table, so pending messages whose conversation row is
     * already deleted are left in place by this call.
     */
    @Query(
        """
        DELETE FROM pending_message WHERE conversationId IN (
            SELECT id FROM conversation WHERE operatorId = :operatorId
        )
        """,
    )
    suspend fun clearForOperator(operatorId: String)

    @Query("DELETE FROM pending_message")
    suspend fun clearAll()
}
