package cn.norberio.perch.data

import cn.norberio.perch.data.local.ConversationRow
import cn.norberio.perch.data.local.MessageEntity
import cn.norberio.perch.data.model.ConversationSummary
import cn.norberio.perch.data.model.MessageRecord

private fun ConversationRow.toDomain(): ConversationSummary {
    // Title falls back to a non-blank card name, then to a fixed placeholder.
    val displayTitle = title.ifBlank { cardName?.ifBlank { null } ?: "旧版对话" }
    return ConversationSummary(
        id = id,
        operatorId = operatorId,
        title = displayTitle,
        operatorName = if (operatorName.isNullOrBlank()) displayTitle else operatorName,
        avatarPath = avatarPath,
        lastMessage = lastText ?: "",
        lastActiveAt = lastActiveAt,
        unreadCount = unreadCount,
        pinned = pinnedAt > 0L,
    )
}

private fun MessageEntity.toDomain(): MessageRecord = MessageRecord(
    id = id,
    role = role,
    content = content,
    status = status,
    createdAt = createdAt,
    sceneMode = sceneMode,
    deleted = isDeleted,
)
