package cn.norberio.perch.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 聊天会话。一个会话绑定一个角色卡、一段连续对话；
 * 同一角色卡可有多个会话。
 */
@Entity(tableName = "conversations")
data class ConversationEntity(
    @PrimaryKey val id: String,
    val characterCardId: String?,
    val createdAt: Long,
    val lastActiveAt: Long,
    /** 会话归属干员 id；null = 无归属干员。 */
    val operatorId: String? = null,
    /** 会话标题；空串表示用派生兜底。 */
    val title: String = "",
    /** 未读消息数。 */
    val unreadCount: Int = 0,
    /** 置顶时间；0 = 未置顶，非 0 = 置顶生效（值即置顶时刻）。 */
    val pinnedAt: Long = 0,
    /** 会话是否隐藏。 */
    val hidden: Boolean = false,
)
