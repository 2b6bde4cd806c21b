package cn.norberio.perch.ui.memory

import cn.norberio.perch.data.MemoryItem

/**
 * 某一类记忆（[tab] 为 short_term / mid_term / long_term）的列表状态；仓库首次发出之前 [isLoading] 为 true。
 */
data class MemoryListUiState(
    val tab: String = "",
    val items: List<MemoryItem> = emptyList(),
    val isLoading: Boolean = true,
)
