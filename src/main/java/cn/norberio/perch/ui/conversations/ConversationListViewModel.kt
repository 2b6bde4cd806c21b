/*
 * Maps the repository's conversation stream into list screen state and passes pin and hide
 * requests back to it.
 */
package cn.norberio.perch.ui.conversations

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.norberio.perch.data.ConversationRepository
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class ConversationListViewModel(
    conversationRepository: ConversationRepository,
) : ViewModel() {
    private val conversationRepository = conversationRepository

    /**
     * Subscribers see the default loading state until the first emission; any emission, even an
     * empty list, clears isLoading. Upstream collection stops five seconds after the last
     * subscriber leaves.
     */
    val state: StateFlow<ConversationListUiState> = conversationRepository.observeConversations()
        .map { conversations ->
            ConversationListUiState(
                conversations = conversations,
                isLoading = false,
            )
        }
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5_000),
            initialValue = ConversationListUiState(),
        )

    fun onTogglePin(id: String, pinned: Boolean) {
        // Launched in viewModelScope, so clearing the ViewModel cancels an unfinished write.
        viewModelScope.launch {
            conversationRepository.setPinned(id, pinned)
        }
    }

    fun onHide(id: String) {
        viewModelScope.launch {
            conversationRepository.hide(id)
        }
    }
}
