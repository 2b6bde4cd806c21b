/*
 * Backs the stats screen with one StatsUiState flow. The init block starts six collectors, and
 * each copies one source into the state: stats, provider completeness, doctor avatar, persona
 * list, active persona and the coordinator's error. User actions either run repository or
 * coordinator calls, or change local fields such as isWorking, notice and pendingSwitchId.
 * Switching persona becomes a two-step flow while generations are running: the target id waits in
 * pendingSwitchId until the user confirms or cancels.
 */
package cn.norberio.perch.ui.stats

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.norberio.perch.data.OperatorRepository
import cn.norberio.perch.data.PersonaStore
import cn.norberio.perch.data.StatsRepository
import cn.norberio.perch.orchestration.ChatGenerationManager
import cn.norberio.perch.orchestration.PersonaMaintenanceCoordinator
import cn.norberio.perch.security.RuntimeConfig
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** 统计页的 ViewModel：汇总统计数据、博士头像、人格列表与提供方状态。 */
class StatsViewModel(
    private val statsRepository: StatsRepository,
    private val operatorRepository: OperatorRepository,
    private val coordinator: PersonaMaintenanceCoordinator,
    private val generationManager: ChatGenerationManager,
) : ViewModel() {

    /**
     * Every write goes through update, which copies from the latest state. That way the concurrent
     * collectors each change only their own field without overwriting each other's.
     */
    private val _state = MutableStateFlow(StatsUiState())
    val state: StateFlow<StatsUiState> = _state.asStateFlow()

    init {
        viewModelScope.launch {
            statsRepository.observe().collect { stats ->
                _state.update { it.copy(stats = stats) }
            }
        }
        viewModelScope.launch {
            // hasProvider is true only when at least one provider is complete, so an empty list
            // gives false.
            RuntimeConfig.providers.collect { providers ->
                _state.update { it.copy(hasProvider = providers.any { p -> p.isComplete }) }
            }
        }
        viewModelScope.launch {
            // When the operator is null, the avatar becomes null and the path list becomes empty.
            operatorRepository.observeOperator(DOCTOR_ID).collect { op ->
                _state.update { it.copy(doctorAvatar = op?.displayAvatar, doctorAvatarPaths = op?.avatarPaths.orEmpty()) }
            }
        }
        viewModelScope.launch {
            PersonaStore.all.collect { list ->
                _state.update { it.copy(personas = list) }
            }
        }
        viewModelScope.launch {
            PersonaStore.active.collect { p ->
                _state.update { it.copy(activePersona = p) }
            }
        }
        viewModelScope.launch {
            coordinator.lastError.collect { msg -> _state.update { it.copy(personaError = msg) } }
        }
    }

    fun onSelectDoctorAvatar(path: String) {
        viewModelScope.launch {
            operatorRepository.selectAvatar(DOCTOR_ID, path)
            _state.update { it.copy(notice = "已更换博士头像。") }
        }
    }

    /** 清空当前人格的全部对话。 */
    fun onClearConversations() {
        // This isWorking guard is shared with onResetAllProfiles. The flag is set synchronously
        // before the launch, so a second tap in the same frame sees it and returns.
        if (_state.value.isWorking) return
        _state.update { it.copy(isWorking = true) }
        viewModelScope.launch {
            statsRepository.clearAllConversations()
            _state.update { it.copy(isWorking = false, notice = "已清空当前人格的全部对话。") }
        }
    }

    /** 重置全部档案，并提示实际重置的份数。 */
    fun onResetAllProfiles() {
        if (_state.value.isWorking) return
        _state.update { it.copy(isWorking = true) }
        viewModelScope.launch {
            // The notice reports the count that resetAllProfiles returns, so it can be 0.
            val count = operatorRepository.resetAllProfiles()
            _state.update { it.copy(isWorking = false, notice = "已重置 $count 份有备份的档案。") }
        }
    }

    fun onSwitchPersona(id: String) {
        val current = _state.value.activePersona
        // When there is no active persona, current?.id is null and never equals a String id, so
        // the switch goes ahead.
        if (id == current?.id) {
            // 已是当前人格，无需切换
            return
        }
        if (generationManager.hasActiveGenerations()) {
            // The switch is only parked here. The UI presumably asks for confirmation, which then
            // calls onConfirmSwitch or onCancelSwitch.
            _state.update { it.copy(pendingSwitchId = id) }
            return
        }
        // An id missing from the current list is ignored without notice.
        val target = PersonaStore.all.value.firstOrNull { it.id == id } ?: return
        coordinator.switchTo(target)
    }

    /** 用户确认在生成仍在进行时仍然切换人格。 */
    fun onConfirmSwitch() {
        val pendingId = _state.value.pendingSwitchId ?: return
        // The pending id is cleared before the lookup, so the confirmation closes even if that
        // persona was deleted meanwhile. In that case nothing switches.
        _state.update { it.copy(pendingSwitchId = null) }
        val target = PersonaStore.all.value.firstOrNull { it.id == pendingId } ?: return
        coordinator.switchTo(target)
    }

    fun onCancelSwitch() {
        _state.update { it.copy(pendingSwitchId = null) }
    }

    fun onCreatePersona(id: String, name: String) {
        coordinator.createPersona(id, name)
    }

    fun onRenamePersona(id: String, name: String) {
        coordinator.renamePersona(id, name)
    }

    fun onDeletePersona(id: String) {
        coordinator.deletePersona(id)
    }

    fun onDismissPersonaError() {
        coordinator.dismissError()
        // The local personaError is cleared at once rather than waiting for coordinator.lastError to
        // emit, so the dialog hides without delay.
        _state.update { it.copy(personaError = null) }
    }

    fun onDismissNotice() = _state.update { it.copy(notice = null) }

    private companion object {
        const val DOCTOR_ID = "Doctor"
    }
}
