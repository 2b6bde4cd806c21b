/*
 * Holds what the conversation list screen shows, loading until data arrives.
 */
package cn.norberio.perch.ui.conversations

import cn.norberio.perch.data.model.ConversationSummary

data class ConversationListUiState(
    val conversations: List<ConversationSummary> = emptyList(),
    val isLoading: Boolean = true,
)
