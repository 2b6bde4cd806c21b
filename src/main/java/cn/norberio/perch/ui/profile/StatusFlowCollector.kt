/*
 * Copies the trust value of the emitted character status into the view model's state, using zero
 * when a null status is emitted.
 */
package cn.norberio.perch.ui.profile

import cn.norberio.perch.data.CharacterStatus

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class StatusFlowCollector(private val viewModel: OperatorProfileViewModel) : FlowCollector<CharacterStatus?> {
    override suspend fun emit(value: CharacterStatus?) {
        viewModel._state.update { it.copy(trust = value?.trust ?: 0) }
    }
}
