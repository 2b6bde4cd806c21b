package cn.norberio.perch.ui.chat

import cn.norberio.perch.data.model.MessageRecord
import java.time.format.DateTimeFormatter

/**
 * Example: 2024-03-05 09:07 style, minute precision, 24-hour clock.
 */
private val TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")

private fun MessageRecord.toUiMessage() = UiMessage(
    id = id,
    role = if (role == "user") UiRole.USER else UiRole.ASSISTANT,
    text = text,
    createdAt = createdAt,
    reasoningExpanded = false,
    sceneMode = sceneMode,
)
