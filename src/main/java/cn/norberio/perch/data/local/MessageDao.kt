/*
 * Room queries on messages, found by conversation or, through a subquery on
 * conversations.operatorId, by character. isDeleted is a soft-delete flag set and cleared by id,
 * while the clear queries remove rows outright.
 */
package cn.norberio.perch.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.sqlite.db.SupportSQLiteQuery
import kotlinx.coroutines.flow.Flow

@Dao
interface MessageDao {
    /**
     * Neither this nor listByConversation filters isDeleted, so soft-deleted messages are returned
     * too.
     */
    @Query("SELECT * FROM messages WHERE conversationId = :conversationId ORDER BY createdAt ASC")
    fun observeByConversation(conversationId: String): Flow<List<MessageEntity>>

    @Query("SELECT * FROM messages WHERE conversationId = :conversationId ORDER BY createdAt ASC")
    suspend fun listByConversation(conversationId: String): List<MessageEntity>

    /**
     * Counts only user-role messages strictly newer than since, across every conversation of the
     * character; one at exactly since is not counted.
     */
    @Query("SELECT COUNT(*) FROM messages WHERE conversationId IN (SELECT id FROM conversations WHERE operatorId = :characterId) AND role = 'user' AND createdAt > :since")
    suspend fun countUserRoundsAfter(characterId: String, since: Long): Int

    /**
     * Returns every role, soft-deleted ones included, oldest first, with the same strict > since
     * cut.
     */
    @Query("SELECT * FROM messages WHERE conversationId IN (SELECT id FROM conversations WHERE operatorId = :characterId) AND createdAt > :since ORDER BY createdAt ASC")
    suspend fun forCharacterAfter(characterId: String, since: Long): List<MessageEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entity: MessageEntity)

    /** 批量写入（备份导入用），同 id 整行替换。 */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(items: List<MessageEntity>)

    @Query("DELETE FROM messages WHERE conversationId = :conversationId")
    suspend fun clearConversation(conversationId: String)

    @Query("SELECT * FROM messages ORDER BY createdAt ASC")
    suspend fun allOnce(): List<MessageEntity>

    /**
     * char(10) is a line feed, so this picks assistant messages whose content spans more than one
     * line.
     */
    @Query("SELECT * FROM messages WHERE role = 'assistant' AND content LIKE '%' || char(10) || '%'")
    suspend fun multiParagraphAssistant(): List<MessageEntity>

    @androidx.room.RawQuery(
        observedEntities = [ConversationEntity::class, MessageEntity::class],
    )
    /**
     * The caller supplies the full SQL; Room maps result columns to SearchMessageRow by name, so
     * the select list must match its fields.
     */
    suspend fun searchMessages(query: SupportSQLiteQuery): List<SearchMessageRow>

    @Query("UPDATE messages SET isDeleted = 1 WHERE id = :id")
    suspend fun markDeleted(id: String)

    /**
     * Same statement as markDeleted: the row stays and restore can clear the flag.
     */
    @Query("UPDATE messages SET isDeleted = 1 WHERE id = :id")
    suspend fun delete(id: String)

    @Query("UPDATE messages SET content = :content WHERE id = :id")
    suspend fun updateContent(id: String, content: String)

    /**
     * The WHERE clause on c.operatorId drops messages whose conversation is missing, so every
     * returned row has a matching conversation.
     */
    @Query(
        "SELECT m.id, m.conversationId, m.content, c.title " +
            "FROM messages m LEFT JOIN conversations c ON c.id = m.conversationId " +
            "WHERE c.operatorId = :operatorId AND m.isDeleted = 1",
    )
    suspend fun deletedForOperator(operatorId: String): List<DeletedMessageRow>

    @Query("UPDATE messages SET isDeleted = 0 WHERE id IN (:ids)")
    suspend fun restore(ids: List<String>)

    /**
     * Hard delete of every message in the operator's conversations, flagged or not; the
     * conversations themselves are kept.
     */
    @Query("DELETE FROM messages WHERE conversationId IN (SELECT id FROM conversations WHERE operatorId = :operatorId)")
    suspend fun clearForOperator(operatorId: String)
}
