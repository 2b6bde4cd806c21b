/*
 * Copies each emitted boolean into the noReplyOn field of UI state.
 */
package cn.norberio.perch.ui.chat

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class ToggleCollector(
    val viewModel: ChatViewModel,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) = viewModel._state.update { it.copy(noReplyOn = value) }
}
