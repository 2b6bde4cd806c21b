/*
 * Events a chat stream can emit: a summary of the sent request, text and reasoning deltas, token
 * usage snapshots, and an end-of-stream marker.
 */
package cn.norberio.perch.network

sealed interface ChatStreamEvent {
    /** 请求已发出：endpoint/model/messages 摘要。 */
    data class RequestSent(
        val endpoint: String,
        val model: String,
        val messages: List<MessageBrief>,
    ) : ChatStreamEvent

    /**
     * One incremental chunk that keeps answer text and reasoning text apart, tagged with its
     * index.
     */
    data class Delta(
        val text: String,
        val reasoning: String,
        val index: Int,
        /** 结束原因，可为空。 */
        val finishReason: String?,
    ) : ChatStreamEvent

    /** token 用量快照。 */
    data class Usage(val promptTokens: Int, val completionTokens: Int, val totalTokens: Int) : ChatStreamEvent

    /** 事件流结束。 */
    data object Completed : ChatStreamEvent
}
