package cn.norberio.perch.ui.docs

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.norberio.perch.data.DocRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Loads and parses a single document entry.
 *
 * Reads the Markdown asset through [DocRepository] and parses it off the main thread. A missing
 * entry, a failed load or a failed parse is surfaced as [DocumentUiState.Error].
 */
class DocumentViewModel(
    docId: String,
    private val docRepository: DocRepository,
) : ViewModel() {

    /**
     * Resolved once at construction; an unknown id yields null and the screen shows the not-found
     * error.
     */
    private val entry: DocEntry? = DocCatalog.entry(docId)

    /**
     * Starts as Loading so collectors see a state before the asset read finishes.
     */
    private val _state = MutableStateFlow<DocumentUiState>(DocumentUiState.Loading)
    val state: StateFlow<DocumentUiState> = _state.asStateFlow()

    init {
        viewModelScope.launch {
            val assetName = entry?.assetName
            if (assetName == null) {
                _state.value = DocumentUiState.Error("未找到该文档。")
                return@launch
            }
            // A load failure ends the coroutine here, so the parser never runs on partial or
            // missing text and the state stays an error.
            val markdown = docRepository.load(assetName).getOrElse {
                _state.value = DocumentUiState.Error("文档读取失败，请重新安装或更新应用。")
                return@launch
            }
            // Any exception thrown while parsing, including one from malformed Markdown, becomes
            // an error state instead of crashing the screen.
            runCatching {
                withContext(Dispatchers.Default) { MarkdownParser.parse(markdown) }
            }.onSuccess { blocks ->
                _state.value = DocumentUiState.Content(blocks)
            }.onFailure {
                _state.value = DocumentUiState.Error("文档解析失败，请重新安装或更新应用。")
            }
        }
    }
}
