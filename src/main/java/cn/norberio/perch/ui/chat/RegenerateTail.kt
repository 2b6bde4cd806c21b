/*
 * Extension that runs the storage and request half of regeneration, passing persistUserMessage
 * true so the request stores the user message.
 */
package cn.norberio.perch.ui.chat

/**
 * 重新生成尾部：逐条删除被丢弃的消息，再以原用户消息重新发起请求。
 */
internal suspend fun ChatViewModel.regenerateTail(droppedIds: List<String>, userMessage: UiMessage, timeText: String) {
    droppedIds.forEach { conversationRepository.markMessageDeleted(it) }
    launchRequest(
        userMessage.id,
        userMessage.text,
        timeText,
        true,
        listOf(userMessage.id),
        userMessage.sceneMode,
    )
}
