/*
 * Bundles the inputs of one chat call; by default it uses the OpenAI protocol and Bearer auth, and
 * leaves thinking and maxTokens null.
 */
package cn.norberio.perch.network

data class ChatRequest(
    val baseUrl: String,
    val apiKey: String,
    val model: String,
    val messages: List<ChatMessage>,
    val protocol: ChatProtocol = ChatProtocol.OPENAI,
    val authStyle: AuthStyle = AuthStyle.BEARER,
    val thinking: ThinkingConfig? = null,
    val maxTokens: Int? = null,
    /** 是否请求流式 usage 统计。 */
    val includeUsage: Boolean = true,
)
