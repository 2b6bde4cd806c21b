/*
 * Drives a search screen that either searches globally or, when an operator id is given, searches
 * only that operator's chat messages. Each call to execute trims and parses the input, cancels any
 * earlier job, marks the state as searching, then launches a repository call whose result is
 * dropped if the input changed in the meantime. Successful searches are recorded in SettingsStore
 * history under a per-scope key, and the history list is re-read into the single StateFlow the UI
 * observes. Input changes, clearing and invalid queries cancel the running job, so only one search
 * is live at a time.
 */
package cn.norberio.perch.ui.search

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.norberio.perch.data.SearchRepository
import cn.norberio.perch.data.SettingsStore
import cn.norberio.perch.data.search.SearchQueryParser
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * 搜索页 ViewModel：管理输入框、搜索历史，并执行全局搜索或单个 Operator 的聊天记录搜索。
 *
 * [scopeOperatorId] 为 null 时做全局搜索，否则只搜该 Operator 的聊天记录；
 * 搜索历史按 [scopeKey] 分开保存。
 */
class SearchViewModel(
    private val scopeOperatorId: String?,
    initialQuery: String,
    private val searchRepository: SearchRepository,
) : ViewModel() {

    /**
     * Declared before _state because Kotlin runs property initializers in order and _state reads
     * this key; with an operator id of "x" the key becomes "operator:x".
     */
    private val scopeKey: String =
        if (scopeOperatorId != null) "operator:$scopeOperatorId" else "global"

    private val _state = MutableStateFlow(
        SearchUiState(
            sourceOperatorId = scopeOperatorId,
            history = SettingsStore.searchHistory(scopeKey),
        ),
    )
    val state: StateFlow<SearchUiState> = _state.asStateFlow()

    /** 当前执行中的搜索 Job；新搜索到来时先取消它（见 [execute]）。 */
    private var searchJob: Job? = null

    /**
     * This block sits after _state and searchJob are declared, so execute can use both when an
     * initial query is passed.
     */
    init {
        if (scopeOperatorId != null) {
            // The header loads in its own coroutine, separate from searchJob, so cancelling a
            // search never cancels it.
            viewModelScope.launch {
                // A null header leaves the source name and avatar unset.
                searchRepository.operatorHeader(scopeOperatorId)?.let { hit ->
                    _state.update {
                        it.copy(
                            sourceOperatorName = hit.nameCn,
                            sourceAvatarPath = hit.avatarPath,
                        )
                    }
                }
            }
        }
        // Blank initial text starts no search and leaves the screen in its empty state.
        if (initialQuery.isNotBlank()) execute(initialQuery)
    }

    /**
     * 输入框内容变化：取消进行中的搜索并记录新值。
     * 输入被清空时同时清除结果区。
     */
    fun onQueryChange(text: String) {
        // Typing cancels the current search; a job that has already returned is still discarded by
        // the stale-input check in execute.
        searchJob?.cancel()
        if (text.isBlank()) {
            _state.update {
                it.copy(
                    query = text,
                    highlightTerms = emptyList(),
                    hasSearched = false,
                    isSearching = false,
                    globalOperators = emptyList(),
                    globalChatGroups = emptyList(),
                    chatHits = emptyList(),
                    notice = null,
                    errorMessage = null,
                )
            }
        } else {
            // Non-blank edits keep the previous results and highlight terms visible until the next
            // search replaces them.
            _state.update {
                it.copy(
                    query = text,
                    isSearching = false,
                    errorMessage = null,
                )
            }
        }
    }


    /** 按当前输入框内容执行搜索。 */
    fun onSearch() = execute(_state.value.query)

    /** 清空输入与结果，并取消进行中的搜索。 */
    fun onClear() {
        searchJob?.cancel()
        _state.update {
            it.copy(
                query = "",
                highlightTerms = emptyList(),
                hasSearched = false,
                isSearching = false,
                globalOperators = emptyList(),
                globalChatGroups = emptyList(),
                chatHits = emptyList(),
                notice = null,
                errorMessage = null,
            )
        }
    }

    /** 点历史词：填入输入框并立即搜索。 */
    fun onApplyHistory(text: String) {
        _state.update { it.copy(query = text) }
        execute(text)
    }

    fun onDeleteHistory(text: String) {
        SettingsStore.removeSearchHistory(scopeKey, text)
        // History is re-read from SettingsStore after removal, so the state list matches what the
        // store holds rather than a locally edited copy.
        _state.update { it.copy(history = SettingsStore.searchHistory(scopeKey)) }
    }

    /** 切换聊天记录搜索结果的排序方向（仅切换 [SearchUiState.newestFirst]）。 */
    fun onToggleSort() {
        // Results are not re-fetched or re-sorted here, so whatever renders chatHits must apply
        // the direction.
        _state.update { it.copy(newestFirst = !it.newestFirst) }
    }

    fun onDismissNotice() {
        _state.update { it.copy(notice = null) }
    }

    private fun execute(rawInput: String) {
        // The trimmed text drives parsing, history and the stale check, while the untrimmed
        // rawInput is what stays in the input box.
        val trimmed = rawInput.trim()
        if (trimmed.isEmpty()) {
            onClear()
            return
        }

        val query = SearchQueryParser.parse(trimmed)
        // When the parser reports the query unusable, the error message asks for at least one
        // search term besides exclusions; results are wiped and no job is launched.
        if (!query.isUsable) {
            searchJob?.cancel()
            _state.update {
                it.copy(
                    query = rawInput,
                    highlightTerms = emptyList(),
                    hasSearched = false,
                    isSearching = false,
                    globalOperators = emptyList(),
                    globalChatGroups = emptyList(),
                    chatHits = emptyList(),
                    notice = null,
                    errorMessage = "请至少输入一个检索词（不能只用排除词）。",
                )
            }
            return
        }

        // Cancelling before launching keeps a slower earlier search from finishing after this one.
        searchJob?.cancel()
        _state.update {
            it.copy(
                query = rawInput,
                highlightTerms = query.highlightTerms,
                isSearching = true,
                notice = null,
                errorMessage = null,
            )
        }
        searchJob = viewModelScope.launch {
            try {
                if (scopeOperatorId == null) {
                    val result = searchRepository.searchGlobal(query)
                    // 输入已变化则丢弃过期结果
                    if (_state.value.query.trim() != trimmed) return@launch
                    // History is recorded only after a search that completed and still matches the
                    // input; for example, searching "ab" and then typing "abc" before it returns
                    // discards the result and records nothing.
                    SettingsStore.recordSearchHistory(scopeKey, trimmed)
                    _state.update {
                        it.copy(
                            history = SettingsStore.searchHistory(scopeKey),
                            hasSearched = true,
                            isSearching = false,
                            globalOperators = result.operators,
                            globalChatGroups = result.chatGroups,
                            chatHits = emptyList(),
                            notice = buildNotice(
                                queryTruncated = query.truncated,
                                resultTruncated = result.truncated,
                            ),
                        )
                    }
                } else {
                    val result = searchRepository.searchChatMessages(
                        query,
                        scopeOperatorId,
                    )
                    if (_state.value.query.trim() != trimmed) return@launch
                    SettingsStore.recordSearchHistory(scopeKey, trimmed)
                    _state.update {
                        it.copy(
                            history = SettingsStore.searchHistory(scopeKey),
                            hasSearched = true,
                            isSearching = false,
                            globalOperators = emptyList(),
                            globalChatGroups = emptyList(),
                            chatHits = result.hits,
                            notice = buildNotice(
                                queryTruncated = query.truncated,
                                resultTruncated = result.truncated,
                            ),
                        )
                    }
                }
            } catch (error: CancellationException) {
                // Rethrowing keeps coroutine cancellation propagating instead of letting the
                // branch below show it as a search failure.
                throw error
            } catch (error: Exception) {
                // A failure is reported only when the input is unchanged, so an error from an
                // outdated query never overwrites the current screen.
                if (_state.value.query.trim() == trimmed) {
                    _state.update {
                        it.copy(
                            isSearching = false,
                            errorMessage = "搜索失败，请稍后重试。",
                        )
                    }
                }
            }
        }
    }

    /**
     * Returns null when neither flag is set, because the empty list joins to an empty string that
     * ifBlank maps to null; with both flags set, the two messages are joined by a full-width
     * semicolon.
     */
    private fun buildNotice(
        queryTruncated: Boolean,
        resultTruncated: Boolean,
    ): String? =
        buildList {
            if (queryTruncated) add("检索词过多，已自动截断")
            if (resultTruncated) add("结果过多，仅显示最近 2000 条")
        }.joinToString("；").ifBlank { null }
}
