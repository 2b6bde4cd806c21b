package cn.norberio.perch.ui.memory

import cn.norberio.perch.data.MemoryConfig

/**
 * 记忆设置页的界面状态。[config] 在仓库读回之前是默认配置（[isLoading] 为 true）；
 * [counts] 以记忆类型名（short_term / mid_term / long_term）为键，值为该类型的条数。
 * [summary] 是最近一次「立即总结」的结果文字，[notice] 是保存、清空后的提示，[error] 是失败信息。
 */
data class MemorySettingsUiState(
    val config: MemoryConfig = MemoryConfig(characterId = ""),
    val isLoading: Boolean = true,
    val counts: Map<String, Int> = emptyMap(),
    val isSaving: Boolean = false,
    val isSummarizing: Boolean = false,
    val summary: String? = null,
    val notice: String? = null,
    val error: String? = null,
)
