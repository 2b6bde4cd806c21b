package cn.norberio.perch.ui.settings

import cn.norberio.perch.data.ProviderConfig

/** 供应商列表屏的状态 —— 仅列表本身。 */
data class ProviderListUiState(
    val providers: List<ProviderConfig> = emptyList(),
)
