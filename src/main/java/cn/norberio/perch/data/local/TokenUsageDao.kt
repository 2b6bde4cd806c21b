/*
 * Declares the Room queries on the token_usage table: add a row, read every row in creation order,
 * stream the sum of totalTokens, and delete rows by conversation or all at once.
 */
package cn.norberio.perch.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface TokenUsageDao {
    /**
     * No conflict strategy is set, so inserting an id that already exists aborts. The method
     * returns the new row id.
     */
    @Insert
    suspend fun insert(entity: TokenUsageEntity): Long

    @Query("SELECT * FROM token_usage ORDER BY createdAt ASC, id ASC")
    suspend fun allOnce(): List<TokenUsageEntity>

    @Query("SELECT COALESCE(SUM(totalTokens), 0) FROM token_usage")
    fun observeTotal(): Flow<Int>

    @Query("DELETE FROM token_usage WHERE conversationId IN (:conversationIds)")
    suspend fun deleteForConversations(conversationIds: List<String>)

    @Query("DELETE FROM token_usage")
    suspend fun clearAll()
}
