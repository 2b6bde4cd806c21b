/*
 * Puts the operator's displayAvatar into UI state. A null operator sets the avatar to null.
 */
package cn.norberio.perch.ui.chat

import cn.norberio.perch.data.model.Operator
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class OperatorAvatarCollector(
    val viewModel: ChatViewModel,
) : FlowCollector<Operator?> {
    override suspend fun emit(op: Operator?) {
        viewModel._state.update { it.copy(operatorAvatar = op?.displayAvatar) }
    }
}
