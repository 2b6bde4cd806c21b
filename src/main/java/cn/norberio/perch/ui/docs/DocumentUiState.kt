/*
 * Three exclusive screen states; only Content carries parsed markdown blocks.
 */
package cn.norberio.perch.ui.docs

sealed interface DocumentUiState {
    data object Loading : DocumentUiState
    data class Error(val message: String) : DocumentUiState
    data class Content(val blocks: List<MarkdownBlock>) : DocumentUiState
}
