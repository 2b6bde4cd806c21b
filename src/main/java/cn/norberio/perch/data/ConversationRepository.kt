package cn.norberio.perch.data

import androidx.room.withTransaction
import cn.norberio.perch.data.local.ConversationEntity
import cn.norberio.perch.data.local.ConversationRow
import cn.norberio.perch.data.local.DatabaseHub
import cn.norberio.perch.data.local.MessageEntity
import cn.norberio.perch.data.local.MessageStatus
import cn.norberio.perch.data.local.SharedDatabase
import cn.norberio.perch.data.model.ConversationSummary
import cn.norberio.perch.data.model.DeletedMessage
import cn.norberio.perch.data.model.MessageRecord
import cn.norberio.perch.orchestration.ReplySegmenter
import java.util.UUID
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

/**
 * 会话与消息的读写：会话列表、置顶/隐藏/未读，消息的写入、软删除与恢复。
 *
 * 每次调用都经 [DatabaseHub.require] 取当前人格库，所以切换人格后自动落到新库上。
 */
class ConversationRepository(
    private val db: DatabaseHub,
    private val shared: SharedDatabase,
    private val io: CoroutineDispatcher,
) {
    /**
     * These are custom getters, not stored values: every access calls db.require() again.
     */
    private val conversationDao get() = db.require().conversationDao()
    private val messageDao get() = db.require().messageDao()

    /** 主会话列表（未隐藏，置顶优先）。 */
    fun observeConversations(): Flow<List<ConversationSummary>> =
        conversationDao.observeSummaries()
            .map { rows -> rows.map { it.toDomain() } }
            .flowOn(io)

    /** 置顶或取消置顶；置顶值即置顶时刻。 */
    suspend fun setPinned(id: String, pinned: Boolean): Unit = withContext(io) {
        conversationDao.setPinnedAt(id, if (pinned) System.currentTimeMillis() else 0L)
    }

    /** 从会话列表隐藏（消息保留）。 */
    suspend fun hide(id: String): Unit = withContext(io) { conversationDao.hide(id) }

    suspend fun conversationById(id: String): ConversationEntity? = withContext(io) {
        conversationDao.byId(id)
    }

    /** 把会话的末次活跃时间记为现在。 */
    suspend fun touch(id: String): Unit = withContext(io) {
        conversationDao.touch(id, System.currentTimeMillis())
    }

    /** 会话内未删除的消息，按时间顺序。 */
    suspend fun loadMessages(conversationId: String): List<MessageRecord> = withContext(io) {
        // Soft-deleted rows are dropped here in memory; the relative order from listByConversation
        // is kept.
        messageDao.listByConversation(conversationId)
            .filterNot { it.isDeleted }
            .map { it.toDomain() }
    }

    /** 写入（或按 id 整行覆盖）一条消息；生成中的回复段以 [status] 标记其进度。 */
    suspend fun upsertMessage(
        conversationId: String,
        id: String,
        role: String,
        text: String,
        status: String = MessageStatus.COMPLETE,
        createdAt: Long = System.currentTimeMillis(),
        sceneMode: String? = null,
    ): Unit = withContext(io) {
        // The default createdAt is the call time, so rewriting an existing id without passing its
        // original timestamp moves that message to the present.
        messageDao.upsert(
            MessageEntity(
                id = id,
                conversationId = conversationId,
                role = role,
                content = text,
                createdAt = createdAt,
                status = status,
                sceneMode = sceneMode,
            ),
        )
    }

    /** 软删除一条消息（进回收站，可恢复）。 */
    suspend fun markMessageDeleted(id: String): Unit = withContext(io) { messageDao.markDeleted(id) }

    suspend fun incrementUnread(id: String, delta: Int = 1): Unit = withContext(io) {
        conversationDao.incrementUnread(id, delta)
    }

    suspend fun clearUnread(id: String): Unit = withContext(io) { conversationDao.clearUnread(id) }

    /**
     * 取该干员最近的会话（隐藏的会重新显示并提到最前），没有就新建一个以 [name] 为标题的会话。
     */
    suspend fun getOrCreateForOperator(operatorId: String, name: String): ConversationEntity = withContext(io) {
        val now = System.currentTimeMillis()
        val existing = conversationDao.latestForOperator(operatorId)
        // An existing conversation is reactivated in place, and the returned copy mirrors the two
        // columns just written, so no second read is needed.
        if (existing != null) {
            conversationDao.markActiveAndUnhide(existing.id, now)
            return@withContext existing.copy(lastActiveAt = now, hidden = false)
        }
        // A new conversation has no character card and takes the operator's display name as its
        // title.
        val created = ConversationEntity(
            id = UUID.randomUUID().toString(),
            characterCardId = null,
            createdAt = now,
            lastActiveAt = now,
            operatorId = operatorId,
            title = name,
        )
        conversationDao.upsert(created)
        created
    }

    /** 删除该干员全部会话里的消息（含已软删除的），并清零未读；会话本身与记忆保留。 */
    suspend fun clearMessagesForOperator(operatorId: String): Unit = withContext(io) {
        val database = db.require()
        // Both statements commit together, so message rows are never gone while their unread
        // counts still show.
        database.withTransaction {
            database.messageDao().clearForOperator(operatorId)
            database.conversationDao().clearUnreadForOperator(operatorId)
        }
    }

    /** 该干员会话里被软删除的消息（回收站）。 */
    suspend fun deletedMessages(operatorId: String): List<DeletedMessage> = withContext(io) {
        messageDao.deletedForOperator(operatorId).map { row ->
            DeletedMessage(id = row.id, role = row.role, text = row.content, createdAt = row.createdAt)
        }
    }

    /** 把回收站里的消息恢复回会话。 */
    suspend fun restoreMessages(ids: List<String>): Unit = withContext(io) {
        // An empty list skips the DAO call entirely.
        if (ids.isNotEmpty()) messageDao.restore(ids)
    }

    /**
     * 旧版本把一轮回复存成一条多段消息；这里用 [ReplySegmenter] 把它们拆成逐段气泡：
     * 原消息保留第一段，其余各段按顺序新建（时间依次后延 1 ms）。返回新增的气泡数。
     */
    suspend fun splitLegacyMultiParagraphMessages(): Int = withContext(io) {
        val database = db.require()
        val dao = database.messageDao()
        var added = 0
        database.withTransaction {
            // This runs inside the transaction, so a failure midway leaves every legacy message
            // unsplit.
            for (message in dao.multiParagraphAssistant()) {
                val segments = ReplySegmenter.split(message.content)
                // Content that splits into a single segment is left as it is.
                if (segments.size < 2) continue
                dao.updateContent(message.id, segments.first())
                // Copies keep the source's role, status and conversation; token figures are nulled
                // because they described the unsplit reply. With createdAt 1000 and three
                // segments, the source keeps 1000 and the copies get 1001 and 1002, so ordering by
                // time matches segment order.
                segments.drop(1).forEachIndexed { index, segment ->
                    dao.upsert(
                        message.copy(
                            id = UUID.randomUUID().toString(),
                            content = segment,
                            createdAt = message.createdAt + index + 1,
                            tokenEstimate = null,
                            promptTokens = null,
                            completionTokens = null,
                            totalTokens = null,
                        ),
                    )
                    added++
                }
            }
        }
        added
    }
}

private fun ConversationRow.toDomain(): ConversationSummary {
    // The title falls back to a non-blank card name, then to a fixed legacy label; a blank title
    // with a null cardName gives that label.
    val displayTitle = title.ifBlank { cardName?.ifBlank { null } ?: "旧版对话" }
    return ConversationSummary(
        id = id,
        operatorId = operatorId,
        title = displayTitle,
        operatorName = if (operatorName.isNullOrBlank()) displayTitle else operatorName,
        avatarPath = avatarPath,
        lastText = lastText ?: "",
        lastActiveAt = lastActiveAt,
        unreadCount = unreadCount,
        pinned = pinnedAt > 0L,
    )
}

/**
 * isDeleted is carried through, though loadMessages has already filtered out deleted rows.
 */
private fun MessageEntity.toDomain(): MessageRecord = MessageRecord(
    id = id,
    role = role,
    text = content,
    status = status,
    createdAt = createdAt,
    sceneMode = sceneMode,
    isDeleted = isDeleted,
)
