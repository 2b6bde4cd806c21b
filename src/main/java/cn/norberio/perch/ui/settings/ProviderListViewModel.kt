package cn.norberio.perch.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.norberio.perch.data.ProviderRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * 供应商列表屏的 ViewModel。
 *
 * 把 [ProviderRepository.observeAll] 映射成列表状态，并处理拖动重排。
 */
class ProviderListViewModel(
    private val providerRepository: ProviderRepository,
) : ViewModel() {
    private val _state = MutableStateFlow(ProviderListUiState())
    val state: StateFlow<ProviderListUiState> = _state.asStateFlow()

    init {
        viewModelScope.launch {
            providerRepository.observeAll().collect { list ->
                _state.update { it.copy(providers = list) }
            }
        }
    }

    /**
     * 拖动重排：把第 [from] 行挪到第 [to] 行，更新状态后上报 repository 持久化新顺序并刷新运行时。
     * 下标越界或 [from] 与 [to] 相同时不做任何事。
     *
     * 先在副本里 [MutableList.removeAt] 取出 [from] 项、再 [MutableList.add] 到 [to] 位；
     * 交给 repo 的 id 列表在修改之后取，反映的是新顺序。
     */
    fun onMoveProvider(from: Int, to: Int) {
        val current = _state.value.providers
        // Out-of-range indices or a no-op move return early, so neither the state nor the
        // repository is touched.
        if (from !in current.indices || to !in current.indices || from == to) return
        // The copy keeps the current state list intact, so the update below publishes a new list.
        val list = current.toMutableList()
        val item = list.removeAt(from)
        list.add(to, item)
        // The new order shows at once. If a later observeAll emission still holds the old order,
        // it overwrites this list.
        _state.update { it.copy(providers = list) }
        viewModelScope.launch {
            // The ids are taken after the move. Moving index 0 to 2 in [a,b,c] sends [b,c,a].
            providerRepository.reorder(list.map { it.id })
            providerRepository.refreshRuntime()
        }
    }
}
