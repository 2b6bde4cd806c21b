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
    val sourceOperatorId: String? = null,
    val sourceOperatorName: String = "",
    val sourceAvatarPath: String? = null,
    val query: String = "",
    val highlightTerms: List<String> = emptyList(),
    val history: List<String> = emptyList(),
    val hasSearched: Boolean = false,
    val isSearching: Boolean = false,
    val globalOperators: List<OperatorHit> = emptyList(),
    val globalChatGroups: List<ChatGroupHit> = emptyList(),
    val chatHits: List<MessageHit> = emptyList(),
    val newestFirst: Boolean = true,
    val notice: String? = null,
    val errorMessage: String? = null,
) {
    /**
     * Scoping depends only on sourceOperatorId; a blank sourceOperatorName still counts as scoped.
     */
    val isScoped: Boolean get() = sourceOperatorId != null
}
