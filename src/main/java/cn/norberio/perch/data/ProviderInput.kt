package cn.norberio.perch.data

/**
 * 新增 / 编辑供应商时录入的原始字段;不含 API Key。
 */
data class ProviderInput(
    val displayName: String,
    val vendorId: String,
    val protocol: String,
    val baseUrl: String,
    val model: String,
    val thinkingEnabled: Boolean,
    val thinkingLevel: String,
    val thinkingBudget: Int,
    val maxOutputTokens: Int,
)
