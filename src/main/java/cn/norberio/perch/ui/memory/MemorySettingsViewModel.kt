/*
 * Holds the memory settings screen state for one operatorId in a single StateFlow. On creation it
 * loads the stored config once and keeps live per-type memory counts. The on*Change methods edit
 * only the in-memory config, clamping each value; nothing reaches the repository until onSave
 * runs. Summarizing and clearing go to the coordinator and the repository, and the outcome is
 * reported through summary, notice and error. onDismissNotice resets all three of those fields
 * together.
 */
package cn.norberio.perch.ui.memory

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.norberio.perch.data.MemoryConfig
import cn.norberio.perch.data.MemoryRepository
import cn.norberio.perch.orchestration.MemoryCoordinator
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MemorySettingsViewModel(
    private val operatorId: String,
    private val memoryRepository: MemoryRepository,
    private val memoryCoordinator: MemoryCoordinator
) : ViewModel() {

    private val _state = MutableStateFlow(MemorySettingsUiState())
    val state: StateFlow<MemorySettingsUiState> = _state.asStateFlow()

    init {
        viewModelScope.launch {
            // The loaded config replaces the whole config in state, so any edits made through the
            // on*Change methods before this load finishes are lost.
            val config = memoryRepository.config(operatorId)
            _state.update {
                it.copy(config = config, isLoading = false)
            }
        }
        viewModelScope.launch {
            // combine waits until each of the three flows has emitted once, then re-emits whenever
            // any of them changes; the map keys match the type strings queried.
            combine(
                memoryRepository.observeByType(operatorId, "short_term"),
                memoryRepository.observeByType(operatorId, "mid_term"),
                memoryRepository.observeByType(operatorId, "long_term")
            ) { shortTerm, midTerm, longTerm ->
                mapOf(
                    "short_term" to shortTerm.size,
                    "mid_term" to midTerm.size,
                    "long_term" to longTerm.size
                )
            }.collect { counts ->
                _state.update {
                    it.copy(counts = counts)
                }
            }
        }
    }

    fun onTriggerRoundsChange(value: Int) {
        _state.update {
            it.copy(
                config = it.config.copy(
                    shortTermTriggerRounds = value.coerceIn(MemoryConfig.MIN_TRIGGER, MemoryConfig.MAX_TRIGGER)
                )
            )
        }
    }

    fun onShortMaxChange(value: Int) {
        _state.update {
            it.copy(
                config = it.config.copy(
                    shortTermMaxCount = value.coerceIn(MemoryConfig.MIN_SHORT, MemoryConfig.MAX_SHORT)
                )
            )
        }
    }

    fun onMidMaxChange(value: Int) {
        _state.update {
            it.copy(
                config = it.config.copy(
                    midTermMaxCount = value.coerceIn(MemoryConfig.MIN_MID, MemoryConfig.MAX_MID)
                )
            )
        }
    }

    fun onLongMaxChange(value: Int) {
        _state.update {
            it.copy(
                config = it.config.copy(
                    longTermMaxCount = value.coerceIn(MemoryConfig.MIN_LONG, MemoryConfig.MAX_LONG)
                )
            )
        }
    }

    fun onSave() {
        viewModelScope.launch {
            _state.update {
                it.copy(isSaving = true, error = null)
            }
            // The current state config is saved with characterId set to operatorId, whatever the
            // loaded config held.
            memoryRepository.saveConfig(
                _state.value.config.copy(
                    characterId = operatorId
                )
            )
            // summary is cleared so that only the save notice is shown.
            _state.update {
                it.copy(
                    isSaving = false,
                    summary = null,
                    notice = "记忆参数已保存。"
                )
            }
        }
    }

    fun onSummarizeNow() {
        // The method returns early when state already marks a summary as running; the flag itself
        // is set inside the launched coroutine.
        if (_state.value.isSummarizing) {
            return
        }
        viewModelScope.launch {
            _state.update {
                it.copy(
                    isSummarizing = true,
                    summary = null,
                    error = null
                )
            }
            val result = memoryCoordinator.summarizeNow(operatorId)
            _state.update {
                it.copy(
                    isSummarizing = false,
                    summary = result.message,
                    error = if (result.failed) result.message else null
                )
            }
        }
    }

    fun onClearAll() {
        viewModelScope.launch {
            // The counts in state are not reset here; they change only if the observed flows emit
            // again.
            memoryRepository.clearAll(operatorId)
            _state.update {
                it.copy(
                    summary = null,
                    notice = "已清空该干员的全部记忆与状态。"
                )
            }
        }
    }

    fun onDismissNotice() {
        _state.update {
            it.copy(
                summary = null,
                notice = null,
                error = null
            )
        }
    }
}
