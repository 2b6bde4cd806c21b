/*
 * Extension that finishes a batched send. The messages are stored as complete user records before
 * the request, so launchRequest is told not to persist, and the last message supplies the
 * request's text and scene mode.
 */
package cn.norberio.perch.ui.chat

import kotlinx.coroutines.flow.update

/**
 * 发送尾部：新消息逐条入库 → 清空待发消息 → 追加到消息列表 → 发起模型请求。
 */
internal suspend fun ChatViewModel.sendTail(newMessages: List<UiMessage>, last: UiMessage, timeText: String) {
    newMessages.forEach { message ->
        conversationRepository.upsertMessage(
            id = message.id,
            conversationId = conversationId,
            role = "user",
            text = message.text,
            status = "complete",
            sceneMode = message.sceneMode,
        )
    }
    // Clears every pending entry for the conversation at once and empties pendingMessages locally,
    // without waiting for the observer.
    pendingMessageRepository.clear(conversationId)
    _state.update {
        it.copy(
            messages = it.messages + newMessages,
            pendingMessages = emptyList(),
            input = "",
            error = null,
        )
    }
    launchRequest(
        last.id,
        last.text,
        timeText,
        false,
        newMessages.map { it.id },
        last.sceneMode,
    )
}
