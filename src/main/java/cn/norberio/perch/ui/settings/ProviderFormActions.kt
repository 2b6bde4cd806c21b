package cn.norberio.perch.ui.settings

/**
 * 供应商表单的回调集合，把所有输入变更聚到一个对象里。
 */
data class ProviderFormActions(
    val onVendorChange: (String) -> Unit,
    val onDisplayNameChange: (String) -> Unit,
    val onBaseUrlChange: (String) -> Unit,
    val onModelChange: (String) -> Unit,
    val onApiKeyChange: (String) -> Unit,
    val onThinkingEnabledChange: (Boolean) -> Unit,
    val onThinkingLevelChange: (String) -> Unit,
    val onThinkingBudgetChange: (String) -> Unit,
    val onMaxOutputTokensChange: (String) -> Unit,
    val onRefreshModels: () -> Unit,
    val onDismissRefreshNotice: () -> Unit,
)
