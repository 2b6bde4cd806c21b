/*
 * Declares one observable query that returns, in a single row, counts of operators, conversations
 * and user messages, the summed token usage (zero when token_usage is empty), and the worldview
 * image count.
 */
package cn.norberio.perch.data.local

import androidx.room.Dao
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface StatsDao {
    @Query(
        "SELECT " +
            "(SELECT COUNT(*) FROM operator) AS operatorCount, " +
            "(SELECT COUNT(*) FROM conversation) AS conversationCount, " +
            "(SELECT COUNT(*) FROM message WHERE role='user') AS turnCount, " +
            "(SELECT COALESCE(SUM(totalTokens), 0) FROM token_usage) AS tokenTotal, " +
            "(SELECT COALESCE(imageCount, 0) FROM import_meta WHERE id='worldview') AS imageCount",
    )
    fun observeStats(): Flow<StatsRow>
}
