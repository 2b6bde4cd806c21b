/*
 * Simulates a streamed chat reply without any network call, ignoring the request. stream emits a
 * RequestSent event, pauses, and sends a placeholder delta at index 0. It then slices a canned
 * reply, which echoes the operator name and the user's text, into two-character deltas with short
 * pauses between them. Completed closes the flow.
 */
package cn.norberio.perch.orchestration

import cn.norberio.perch.network.ChatRequest
import cn.norberio.perch.network.ChatStreamEvent
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/** 不发起网络，分段下发模拟正文。 */
class MockReplySource : ReplySource {
    override fun stream(request: ChatRequest, operatorName: String, userText: String): Flow<ChatStreamEvent> = flow {
        emit(
            ChatStreamEvent.RequestSent(
                endpoint = "mock://local",
                model = "mock",
                messages = emptyList(),
            ),
        )
        delay(FIRST_DELAY_MS)
        emit(ChatStreamEvent.Delta("", "正在按干员档案组织语言……", index = 0, finishReason = null))
        val reply = buildReply(operatorName, userText)
        // Starts at 1 because the placeholder delta took index 0.
        var seq = 1
        var index = 0
        while (index < reply.length) {
            // coerceAtMost keeps the last slice in bounds: a 5-character reply yields the slices
            // 0–2, 2–4 and 4–5.
            val end = (index + CHUNK_SIZE).coerceAtMost(reply.length)
            emit(ChatStreamEvent.Delta(reply.substring(index, end), "", index = seq, finishReason = null))
            seq++
            index = end
            delay(CHUNK_DELAY_MS)
        }
        emit(ChatStreamEvent.Completed)
    }

    private fun buildReply(operatorName: String, userText: String): String {
        // A blank name falls back to a generic label, and the snippet keeps at most 28 characters
        // after trimming.
        val op = operatorName.ifBlank { "干员" }
        val snippet = userText.trim().take(SNIPPET_MAX)
        return "（本地模拟回复）$op：我在听。你方才说的是「$snippet」。\n\n配置 Base URL、模型与 API Key 后，这里会切换为真实模型的逐字流式输出。"
    }

    private companion object {
        const val FIRST_DELAY_MS = 180L
        const val CHUNK_SIZE = 2
        const val CHUNK_DELAY_MS = 28L
        const val SNIPPET_MAX = 28
    }
}
