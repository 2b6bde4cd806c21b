/*
 * Room row for one chat message, owned by a conversation through a cascading foreign key: deleting
 * a conversation deletes its messages, and changing its id rewrites their conversationId. The
 * conversationId index serves per-conversation queries and foreign-key checks.
 */
package cn.norberio.perch.data.local

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "messages",
    foreignKeys = [
        ForeignKey(
            entity = ConversationEntity::class,
            parentColumns = ["id"],
            childColumns = ["conversationId"],
            onDelete = ForeignKey.CASCADE,
            onUpdate = ForeignKey.CASCADE,
        ),
    ],
    indices = [Index("conversationId")],
)
data class MessageEntity(
    @PrimaryKey val id: String,
    val conversationId: String,
    val role: String,
    val content: String,
    val createdAt: Long,
    val status: String,
    val tokenEstimate: Int? = null,
    val promptTokens: Int? = null,
    val completionTokens: Int? = null,
    val totalTokens: Int? = null,
    val sceneMode: String? = null,
    val isDeleted: Boolean = false,
)
