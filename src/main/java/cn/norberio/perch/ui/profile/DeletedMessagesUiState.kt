/*
 * Holds an immutable snapshot of the deleted-messages screen; selected holds message ids, and
 * loading starts true.
 */
package cn.norberio.perch.ui.profile

import cn.norberio.perch.data.model.DeletedMessage

data class DeletedMessagesUiState(
    val messages: List<DeletedMessage> = emptyList(),
    val selected: Set<String> = emptySet(),
    val isLoading: Boolean = true,
    val notice: String? = null,
)
