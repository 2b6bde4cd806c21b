package cn.norberio.perch.data

/** 模型用量。 */
data class TokenUsage(
    val promptTokens: Int,
    val completionTokens: Int,
    val totalTokens: Int,
)
