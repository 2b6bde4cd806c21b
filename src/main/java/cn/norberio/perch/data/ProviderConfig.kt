package cn.norberio.perch.data

/**
 * 供应商配置的展示模型。**不含 API Key 明文**:[hasKey] 只记录是否存有密钥。
 */
data class ProviderConfig(
    val id: String,
    val displayName: String,
    val vendorId: String,
    val protocol: String,
    val baseUrl: String,
    val model: String,
    /** 此供应商是否已存有密钥。 */
    val hasKey: Boolean,
    val sortOrder: Int,
    val thinkingEnabled: Boolean,
    val thinkingLevel: String,
    val thinkingBudget: Int,
    val maxOutputTokens: Int,
) {
    /** 展示用名字:用户填写的 displayName,为空白则用 model。 */
    val shownName: String get() = displayName.ifBlank { model }
}
