/*
 * Room queries over the conversations table, in three groups: reads (single rows, per-operator
 * lists and a live summary list joined with operator, card and newest message), field updates
 * keyed by id or operatorId, and deletes. Hidden conversations stay in the table but drop out of
 * observeSummaries, listForOperator and latestForOperator until markActiveAndUnhide clears the
 * flag, while byId, observeById and allOnce still return them.
 */
package cn.norberio.perch.data.local

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface ConversationDao {

    @Upsert
    suspend fun upsert(entity: ConversationEntity)

    @Query("SELECT * FROM conversations WHERE id = :id")
    suspend fun byId(id: String): ConversationEntity?

    /** 按 id 观察一条会话，会话变更时推新值。 */
    @Query("SELECT * FROM conversations WHERE id = :id")
    fun observeById(id: String): Flow<ConversationEntity?>

    /** 主会话列表：仅未隐藏会话，bis_ 前缀干员在前，置顶优先，末次活跃倒序 */
    @Query(
        """
        SELECT c.id AS id, c.operatorId AS operatorId, c.title AS title,
               c.lastActiveAt AS lastActiveAt,
               o.name AS operatorName, o.avatarPath AS avatarPath,
               k.name AS cardName, m.text AS lastText,
               c.unreadCount AS unreadCount, c.pinnedAt AS pinnedAt, c.hidden AS hidden
        FROM conversations c
        LEFT JOIN custom_operators o ON c.operatorId = o.id
        LEFT JOIN character_cards k ON c.characterCardId = k.id
        LEFT JOIN chat_messages m ON m.id =
          (SELECT id FROM chat_messages WHERE conversationId = c.id
           ORDER BY timestamp DESC LIMIT 1)
        WHERE c.hidden = 0
        ORDER BY CASE WHEN c.operatorId LIKE 'bis\_%' ESCAPE '\' THEN 0 ELSE 1 END,
                 c.pinnedAt DESC, c.lastActiveAt DESC
        """
    )
    /**
     * lastText comes from the subquery that picks the newest chat_messages id for each
     * conversation, so a conversation with no messages gets null through the LEFT JOIN. The CASE
     * key sorts first, so an unpinned 'bis_' conversation still lists above a pinned non-bis one.
     * The '\_' with ESCAPE makes the underscore literal rather than a LIKE wildcard. Unpinned rows
     * (pinnedAt 0) fall below any pinned time.
     */
    fun observeSummaries(): Flow<List<ConversationRow>>

    /** 某干员的会话：未隐藏、末次活跃倒序。 */
    @Query(
        "SELECT * FROM conversations WHERE operatorId = :operatorId " +
            "AND hidden = 0 ORDER BY lastActiveAt DESC",
    )
    suspend fun listForOperator(operatorId: String): List<ConversationEntity>

    /**
     * This updates only lastActiveAt, and unlike markActiveAndUnhide it leaves a hidden
     * conversation hidden.
     */
    @Query("UPDATE conversations SET lastActiveAt = :at WHERE id = :id")
    suspend fun touch(id: String, at: Long)

    /** 某 operator 末次活跃的未隐藏会话。 */
    @Query(
        "SELECT * FROM conversations WHERE operatorId = :operatorId " +
            "AND hidden = 0 ORDER BY lastActiveAt DESC LIMIT 1",
    )
    suspend fun latestForOperator(operatorId: String): ConversationEntity?

    @Query("UPDATE conversations SET unreadCount = unreadCount + :delta WHERE id = :id")
    suspend fun incrementUnread(id: String, delta: Int)

    @Query("UPDATE conversations SET unreadCount = 0 WHERE id = :id")
    suspend fun clearUnread(id: String)

    /** 清零该干员全部会话的未读数。 */
    @Query("UPDATE conversations SET unreadCount = 0 WHERE operatorId = :operatorId")
    suspend fun clearUnreadForOperator(operatorId: String)

    /** 删除该干员全部会话，返回删掉的行数。 */
    @Query("DELETE FROM conversations WHERE operatorId = :operatorId")
    suspend fun deleteForOperator(operatorId: String): Int

    /**
     * This keeps the row and its unreadCount, and only the filtered list queries stop returning
     * it.
     */
    @Query("UPDATE conversations SET hidden = 1 WHERE id = :id")
    suspend fun hide(id: String)

    /** 把会话重新提到活跃列表（取消隐藏，lastActiveAt 更新为 at）。 */
    @Query(
        "UPDATE conversations SET lastActiveAt = :at, hidden = 0 WHERE id = :id",
    )
    suspend fun markActiveAndUnhide(id: String, at: Long)

    /** 置顶：pinnedAt=at > 0 置顶；=0 取消置顶。 */
    @Query("UPDATE conversations SET pinnedAt = :at WHERE id = :id")
    suspend fun setPinnedAt(id: String, at: Long)

    /**
     * This returns hidden rows too, in no defined order.
     */
    @Query("SELECT * FROM conversations")
    suspend fun allOnce(): List<ConversationEntity>

    /** 清空全部会话 */
    @Query("DELETE FROM conversations")
    suspend fun deleteAll()
}
