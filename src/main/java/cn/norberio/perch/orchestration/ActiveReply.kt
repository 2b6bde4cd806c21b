package cn.norberio.perch.orchestration

/**
 * 当前正在生成的回复。
 * - [text]：当前内容。
 * - [reasoning]：思考过程。
 */
data class ActiveReply(
    val conversationId: String,
    val assistantId: String,
    val userMessageId: String,
    val text: String,
    val reasoning: String,
)
