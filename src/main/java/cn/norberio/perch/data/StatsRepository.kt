/*
 * Provides app statistics as a live flow, empties conversations and logs model token usage, doing
 * all work on the injected io dispatcher. observe merges figures from the database returned by
 * db.require() with a token total from the shared database. Token usage rows are written to and
 * read from the shared database, so clearing conversations leaves the token total unchanged.
 */
package cn.norberio.perch.data

import androidx.room.withTransaction

import cn.norberio.perch.data.local.DatabaseHub
import cn.norberio.perch.data.local.SharedDatabase
import cn.norberio.perch.data.local.TokenUsageEntity

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOn

class StatsRepository internal constructor(
    private val db: DatabaseHub,
    private val shared: SharedDatabase,
    private val io: CoroutineDispatcher,
) {
    fun observe(): Flow<PerchStats> {
        // combine emits nothing until both sources have emitted once, then re-emits a fresh
        // PerchStats whenever either changes; flowOn(io) runs both upstream queries on io.
        return combine(
            db.require().statsDao().observeStats(),
            shared.tokenUsageDao().observeTotal(),
        ) { stats, tokenTotal ->
            PerchStats(
                operatorCount = stats.operatorCount,
                conversationCount = stats.conversationCount,
                turnCount = stats.turnCount,
                tokenTotal = tokenTotal,
                imageCount = stats.imageCount,
            )
        }.flowOn(io)
    }

    /** 清空当前数据库的所有对话（干员与图库保留）。 */
    suspend fun clearAllConversations() {
        withContext(io) {
            val d = db.require()
            // Both deletes share one transaction, so a failure rolls back both and pending
            // messages and conversations stay in step.
            d.withTransaction {
                d.pendingMessageDao().clearAll()
                d.conversationDao().deleteAll()
            }
        }
    }

    suspend fun recordUsage(
        purpose: String?,
        conversationId: String?,
        promptTokens: Int,
        completionTokens: Int,
        totalTokens: Int,
    ) {
        withContext(io) {
            // Calls with no usable total add no row; for example totalTokens = 0 with promptTokens
            // = 12 writes nothing.
            if (totalTokens <= 0) return@withContext
            // A null purpose is stored as "chat", and createdAt is the wall-clock time of the
            // insert.
            shared.tokenUsageDao().insert(
                TokenUsageEntity(
                    purpose = purpose ?: "chat",
                    conversationId = conversationId,
                    promptTokens = promptTokens,
                    completionTokens = completionTokens,
                    totalTokens = totalTokens,
                    createdAt = System.currentTimeMillis(),
                ),
            )
        }
    }
}
