package cn.norberio.perch.ui.settings

/**
 * 服务商编辑页的状态。数字类输入保持原始文本,保存时才解析;API Key 只保存用户新输入的内容,
 * 已存密钥从不回显,[hasSavedKey] 只说明有没有。
 */
data class ProviderEditorUiState(
    val isNew: Boolean = true,
    val loading: Boolean = false,
    val vendorId: String = "",
    val displayName: String = "",
    val baseUrl: String = "",
    val model: String = "",
    val apiKeyInput: String = "",
    val hasSavedKey: Boolean = false,
    val thinkingEnabled: Boolean = false,
    val thinkingLevel: String = "",
    val thinkingBudget: String = "",
    val maxOutputTokens: String = "",
    val modelOptions: List<String> = emptyList(),
    val isRefreshingModels: Boolean = false,
    val refreshNotice: String? = null,
    val saving: Boolean = false,
    val testing: Boolean = false,
    /** 一次性提示(校验失败、保存失败、测试结果)。 */
    val message: String? = null,
    /** 已保存或已删除:页面据此返回。 */
    val finished: Boolean = false,
)
