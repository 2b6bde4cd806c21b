package cn.norberio.perch.data

import cn.norberio.perch.data.local.DatabaseHub
import cn.norberio.perch.data.local.PendingMessageEntity
import java.util.UUID
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

/**
 * `pending_messages` CRUD：所有读写都在 IO 调度器上执行，调用方只见 `PendingMessage`。
 */
class PendingMessageRepository(
    private val db: DatabaseHub,
    private val io: CoroutineDispatcher,
) {
    /**
     * A custom getter, so each access resolves the DAO again through db.require() instead of
     * caching one instance.
     */
    private val dao get() = db.require().pendingMessageDao()

    /** 响应式观察某对话的缓存队列。 */
    fun observe(conversationId: String): Flow<List<PendingMessage>> =
        dao.observeByConversation(conversationId)
            .map { entities -> entities.map { it.toDomain() } }
            .flowOn(io)

    /**
     * One-shot snapshot of the same per-conversation queue that observe streams.
     */
    suspend fun list(conversationId: String): List<PendingMessage> = withContext(io) {
        dao.listByConversation(conversationId).map { it.toDomain() }
    }

    /** 缓存一条待附加消息。 */
    suspend fun enqueue(
        conversationId: String,
        content: String,
        sceneMode: String?,
    ): Unit = withContext(io) {
        // Each call gets a fresh random UUID, so enqueueing the same content twice stores two
        // rows.
        dao.upsert(
            PendingMessageEntity(
                id = UUID.randomUUID().toString(),
                conversationId = conversationId,
                content = content,
                sceneMode = sceneMode,
                createdAt = System.currentTimeMillis(),
            ),
        )
    }

    /** 从缓存删除指定消息。 */
    suspend fun delete(id: String): Unit = withContext(io) { dao.delete(id) }

    /** 清空某对话的待附加消息缓存。 */
    suspend fun clear(conversationId: String): Unit = withContext(io) { dao.clearConversation(conversationId) }
}

/**
 * The arguments are positional, so their order must match the PendingMessage constructor.
 */
private fun PendingMessageEntity.toDomain() =
    PendingMessage(id, conversationId, content, sceneMode, createdAt)
