/*
 * Declares one operation that turns a ChatRequest into a stream of ChatStreamEvent values.
 */
package cn.norberio.perch.network

import kotlinx.coroutines.flow.Flow

/**
 * 统一的对话客户端接口，[stream] 以流的形式推送 [ChatStreamEvent]。
 */
interface ChatClient {
    fun stream(request: ChatRequest): Flow<ChatStreamEvent>
}
