package cn.norberio.perch.data.local

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * A message the user has sent locally but that has not (yet) been delivered.
 */
@Entity(tableName = "pending_message", indices = [Index(value = ["conversationId"])])
data class PendingMessageEntity(
    @PrimaryKey val id: String,
    val conversationId: String,
    val content: String,
    val sceneMode: String? = null,
    val createdAt: Long,
)
