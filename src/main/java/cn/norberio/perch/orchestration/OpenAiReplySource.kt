/*
 * Produces real model replies by passing only the request straight to ChatClient's stream, with no
 * extra events added.
 */
package cn.norberio.perch.orchestration

import cn.norberio.perch.network.ChatClient
import cn.norberio.perch.network.ChatRequest
import cn.norberio.perch.network.ChatStreamEvent
import kotlinx.coroutines.flow.Flow

/** 委托 [ChatClient] 流式下发。 */
class OpenAiReplySource(private val client: ChatClient) : ReplySource {
    override fun stream(request: ChatRequest, operatorName: String, userText: String): Flow<ChatStreamEvent> =
        client.stream(request)
}
