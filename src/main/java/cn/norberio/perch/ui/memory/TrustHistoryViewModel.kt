/*
 * Merges one operator's status stream and trust event stream from the repository into a single
 * screen state.
 */
package cn.norberio.perch.ui.memory

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.norberio.perch.data.MemoryRepository
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

/** 担保分来源历史页 ViewModel：组合状态分与事件流。 */
class TrustHistoryViewModel(
    operatorId: String,
    memoryRepository: MemoryRepository,
) : ViewModel() {

    /**
     * Nothing is emitted until both flows have emitted once, so the default TrustHistoryUiState()
     * shows until then. A null status gives trust 0. Collection stops 5 seconds after the last
     * subscriber leaves, so a shorter gap keeps the repository flows running.
     */
    val state: StateFlow<TrustHistoryUiState> = combine(
        memoryRepository.observeStatus(operatorId),
        memoryRepository.observeTrustEvents(operatorId),
    ) { status, evts ->
        TrustHistoryUiState(
            trust = status?.trust ?: 0,
            events = evts,
        )
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5_000),
        initialValue = TrustHistoryUiState(),
    )
}
