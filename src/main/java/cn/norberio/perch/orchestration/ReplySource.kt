/*
 * Defines the streaming contract: given a request, an operator name and the user text, a source
 * emits ChatStreamEvent values as a Flow.
 */
package cn.norberio.perch.orchestration

import cn.norberio.perch.network.ChatRequest
import cn.norberio.perch.network.ChatStreamEvent
import kotlinx.coroutines.flow.Flow

/**
 * 回复来源抽象。
 *
 * 实现有联网的 [OpenAiReplySource] 和 [MockReplySource]。
 */
interface ReplySource {
    fun stream(
        request: ChatRequest,
        operatorName: String,
        userText: String,
    ): Flow<ChatStreamEvent>
}
