/*
 * Combines the repository's operator stream, the importer's state and the search query into one
 * screen state. On each emission, the query is trimmed and operators are kept on a
 * case-insensitive substring match of name, class, faction or id. The result is then split into
 * first-letter sections through the pinyin index. The state is shared in the view model's scope
 * while it has subscribers, kept for five seconds after the last one leaves, and starts from the
 * default loading state.
 */
package cn.norberio.perch.ui.operators

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.norberio.perch.data.OperatorRepository
import cn.norberio.perch.data.PinyinIndex
import cn.norberio.perch.data.WorldviewImporter
import cn.norberio.perch.data.model.OperatorSummary
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class OperatorListViewModel(
    private val operatorRepository: OperatorRepository,
    private val importer: WorldviewImporter,
    private val pinyinIndex: PinyinIndex,
) : ViewModel() {
    private val query = MutableStateFlow("")

    /**
     * Recomputes whenever any of the three sources emits, and isLoading becomes false with the
     * first combined value.
     */
    val state: StateFlow<OperatorListUiState> =
        combine(
            operatorRepository.observeOperators(),
            importer.state,
            query,
        ) { all, importState, q ->
            val trimmed = q.trim()
            val filtered =
                if (trimmed.isEmpty()) {
                    all
                } else {
                    all.filter { summary ->
                        summary.nameCn.contains(trimmed, ignoreCase = true) ||
                            summary.operatorClass.contains(trimmed, ignoreCase = true) ||
                            summary.faction.contains(trimmed, ignoreCase = true) ||
                            summary.id.contains(trimmed, ignoreCase = true)
                    }
                }
            // The untrimmed query is stored, while filtering used the trimmed one.
            OperatorListUiState(
                operators = filtered,
                query = q,
                importState = importState,
                isLoading = false,
                sections = buildSections(filtered),
            )
        }.stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5_000),
            initialValue = OperatorListUiState(),
        )

    fun onQueryChange(text: String) {
        query.value = text
    }

    /** 重新触发导入。 */
    fun onRetryImport() {
        // Runs in the view model's scope, so the retry is cancelled when the view model is
        // cleared.
        viewModelScope.launch { importer.retry() }
    }

    /** 相邻同首字母的干员合并为一个分组，记录其起始下标。 */
    private fun buildSections(operators: List<OperatorSummary>): List<OperatorSection> {
        val sections = mutableListOf<OperatorSection>()
        var currentInitial: String? = null
        operators.forEachIndexed { index, summary ->
            val initial = pinyinIndex.initialOf(summary.nameCn)
            // A new section starts wherever the initial differs from the previous one; for
            // example, initials A, A, B, A give sections starting at 0, 2 and 3.
            if (initial != currentInitial) {
                sections.add(OperatorSection(initial, index))
                currentInitial = initial
            }
        }
        return sections
    }
}
