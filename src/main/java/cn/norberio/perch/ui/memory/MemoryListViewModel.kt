/*
 * Keeps one memory type's list for one operator in a StateFlow and passes edits and deletions on
 * to the repository. Neither action touches the state itself; the list changes only when the
 * repository's flow emits again.
 */
package cn.norberio.perch.ui.memory

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.norberio.perch.data.MemoryRepository
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * 单一类型的记忆列表页 VM：观察该干员 [tab] 类型（MemoryType 的名字）的记忆，支持编辑内容与删除。
 * 列表经仓库的 Flow 自动刷新，编辑与删除后不需要手动重载。
 */
class MemoryListViewModel(
    private val operatorId: String,
    private val tab: String,
    private val memoryRepository: MemoryRepository,
) : ViewModel() {

    /**
     * Until the repository first emits, the state is the default with isLoading true.
     * WhileSubscribed(5_000) keeps the upstream collection running for five seconds after the last
     * collector leaves, so a brief gap in collection does not restart it.
     */
    val state: StateFlow<MemoryListUiState> = memoryRepository.observeByType(operatorId, tab)
        .map { MemoryListUiState(tab = tab, items = it, isLoading = false) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), MemoryListUiState(tab = tab))

    /** 删除一条记忆。 */
    fun onDelete(id: Long) {
        viewModelScope.launch { memoryRepository.delete(id) }
    }

    /** 改写一条记忆的内容（仓库负责去掉首尾空白）。 */
    fun onUpdateContent(id: Long, text: String) {
        viewModelScope.launch { memoryRepository.updateContent(id, text) }
    }
}
