/*
 * Drives the deleted-messages screen for one operator: it loads that operator's deleted messages
 * on creation, keeps the selected ids in one state flow, and restores them through the repository
 * before reloading.
 */
package cn.norberio.perch.ui.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.norberio.perch.data.ConversationRepository
import cn.norberio.perch.data.model.DeletedMessage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class DeletedMessagesViewModel(
    private val operatorId: String,
    private val conversationRepository: ConversationRepository,
) : ViewModel() {

    /**
     * Every change goes through update, so each one applies to the latest state, not a stale copy.
     */
    private val _state = MutableStateFlow(DeletedMessagesUiState())
    val state: StateFlow<DeletedMessagesUiState> = _state.asStateFlow()

    init {
        reload()
    }

    /**
     * Runs asynchronously; isLoading is cleared after the first fetch and no later reload sets it
     * back to true.
     */
    private fun reload() {
        viewModelScope.launch {
            val list = conversationRepository.deletedMessages(operatorId)
            _state.update {
                it.copy(
                    messages = list,
                    // Keep only selections that still refer to a listed message.
                    selected = it.selected.intersect(list.map(DeletedMessage::id).toSet()),
                    isLoading = false,
                )
            }
        }
    }

    fun onToggle(id: String) {
        _state.update {
            it.copy(selected = if (id in it.selected) it.selected - id else it.selected + id)
        }
    }

    fun onSelectAll() {
        // Replaces any prior selection with every currently listed id.
        _state.update { it.copy(selected = it.messages.map(DeletedMessage::id).toSet()) }
    }

    fun onClearSelection() {
        _state.update { it.copy(selected = emptySet()) }
    }

    fun onRestore() {
        // Ids are captured before launching, so toggles made during the restore are not sent, yet
        // the later clear still drops them.
        val ids = _state.value.selected.toList()
        if (ids.isEmpty()) return
        viewModelScope.launch {
            conversationRepository.restoreMessages(ids)
            _state.update { it.copy(selected = emptySet(), notice = "已恢复 ${ids.size} 条记录。") }
            reload()
        }
    }

    fun onDismissNotice() {
        _state.update { it.copy(notice = null) }
    }
}
