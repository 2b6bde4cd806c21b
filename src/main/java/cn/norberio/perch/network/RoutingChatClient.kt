/*
 * Routes each chat request to the OpenAI or Anthropic client based on its protocol, returning that
 * client's event flow unchanged.
 */
package cn.norberio.perch.network

import kotlinx.coroutines.flow.Flow

/**
 * 按请求的协议把请求分派到对应的客户端。
 */
class RoutingChatClient(
    private val openAi: ChatClient,
    private val anthropic: ChatClient,
) : ChatClient {
    /**
     * This when has no else branch, so adding a protocol value breaks compilation until it is
     * routed here.
     */
    override fun stream(request: ChatRequest): Flow<ChatStreamEvent> =
        when (request.protocol) {
            ChatProtocol.OPENAI -> openAi.stream(request)
            ChatProtocol.ANTHROPIC -> anthropic.stream(request)
        }
}
