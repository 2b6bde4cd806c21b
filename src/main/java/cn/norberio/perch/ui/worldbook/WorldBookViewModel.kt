/*
 * Exposes the operator's lore entries for the world book screen and runs save, delete and toggle
 * through the repository on the view model scope, posting a notice after each; a later action
 * overwrites it until onDismissNotice clears it.
 */
package cn.norberio.perch.ui.worldbook

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.norberio.perch.data.LoreEntry
import cn.norberio.perch.data.LoreRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * 世界书页 VM。
 *
 * 列表展示当前身份的全部条目；保存 / 删除 / 启停后通过 [notice] 给出提示。
 */
class WorldBookViewModel(
    private val loreRepository: LoreRepository,
    private val operatorId: String?,
) : ViewModel() {

    /** 当前操作者可见的世界书条目。 */
    val entries = loreRepository.observeForScope(operatorId)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    private val _notice = MutableStateFlow<String?>(null)
    val notice = _notice.asStateFlow()

    /** 保存（新增或编辑）一条条目。 */
    fun onSave(entry: LoreEntry) {
        viewModelScope.launch {
            // The notice uses the title returned by upsert, not the one passed in.
            val saved = loreRepository.upsert(entry, operatorId)
            val title = saved.title.ifBlank { "未命名" }
            _notice.value = "已保存条目「$title」。"
        }
    }

    /** 删除一条条目。 */
    fun onDelete(id: String) {
        // The title is read before the coroutine starts, while the entry is still in the list; an
        // unknown id gives a blank title, which is shown as the untitled placeholder.
        val title = entries.value.firstOrNull { it.id == id }?.title.orEmpty()
        viewModelScope.launch {
            loreRepository.delete(id)
            _notice.value = "已删除条目「${title.ifBlank { "未命名" }}」。"
        }
    }

    /** 切换一条条目的启用状态。 */
    fun onToggleEnabled(id: String, enabled: Boolean) {
        // Ids not in the current snapshot are ignored, so a toggle before entries first loads does
        // nothing.
        val entry = entries.value.firstOrNull { it.id == id } ?: return
        viewModelScope.launch {
            loreRepository.upsert(entry.copy(enabled = enabled), operatorId)
            val title = entry.title.ifBlank { "未命名" }
            _notice.value = if (enabled) "已启用「$title」。" else "已停用「$title」。"
        }
    }

    fun onDismissNotice() {
        _notice.value = null
    }
}
