package cn.norberio.perch.ui.search

import cn.norberio.perch.data.model.ChatGroupHit
import cn.norberio.perch.data.model.MessageHit
import cn.norberio.perch.data.model.OperatorHit

/**
 * Immutable snapshot of the search screen; scope fields and result lists default to empty so a
 * fresh state is the global scope with no query run yet.
 */
data class SearchUiState(
    // Scope: null = global; otherwise a specific operator's chat.
    val scopeOperatorId: String? = null,
    val scopeOperatorName: String = "",
    val scopeAvatarPath: String? = null,
    val query: String = "",
    val highlightTerms: List<String> = emptyList(),
    val history: List<String> = emptyList(),
    val hasExecuted: Boolean = false,
    val isSearching: Boolean = false,
    val operatorHits: List<OperatorHit> = emptyList(),
    val chatGroups: List<ChatGroupHit> = emptyList(),
    val messageHits: List<MessageHit> = emptyList(),
    val newestFirst: Boolean = true,
    val notice: String? = null,
    val error: String? = null,
) {
    /**
     * Scoping depends only on scopeOperatorId; a blank scopeOperatorName still counts as scoped.
     */
    val isScoped: Boolean get() = scopeOperatorId != null
}
