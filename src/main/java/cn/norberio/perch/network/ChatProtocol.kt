package cn.norberio.perch.network

/**
 * 协议类型：OpenAI Chat Completions 或 Anthropic Messages。
 */
enum class ChatProtocol {
    OPENAI,
    ANTHROPIC,
}
