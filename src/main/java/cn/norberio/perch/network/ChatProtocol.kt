package cn.norberio.perch.network

/**
 * 协议类型：OpenAI Chat Completions 或 Anthropic Messages。
 */
enum class ChatProtocol {
    OPENAI,
    /**
     * No branch in these files uses this value, hence the suppression.
     */
    @Suppress("unused")
    ANTHROPIC,
}
