/*
 * Handles finished generations for this conversation. It takes the outcome from the map and
 * consumes it through the generation manager. It then records a failure in UI state, or clears the
 * per-round custom time after a success.
 */
package cn.norberio.perch.ui.chat

import androidx.lifecycle.viewModelScope
import cn.norberio.perch.orchestration.GenerationOutcome
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * 读取并消费本会话的回复结局：失败时把错误落入消息列表，
 * 成功且本轮用过自设时间时清掉角标并清空自设时间。
 */

internal class GenerationOutcomeCollector(
    val viewModel: ChatViewModel,
) : FlowCollector<Map<String, GenerationOutcome>> {
    override suspend fun emit(outcomes: Map<String, GenerationOutcome>) {
        val outcome = outcomes[viewModel.conversationId] ?: return
        // The outcome is consumed before either branch runs, so a success without a custom time is
        // still consumed.
        viewModel.generationManager.consumeOutcome(viewModel.conversationId)
        if (outcome.failed) {
            // Earlier ERROR rows are dropped before the new one is added, so at most one error
            // shows: [u1, e0] becomes [u1, e1].
            viewModel._state.update { state ->
                val messages =
                    state.messages
                        .filterNot { it.role == UiRole.ERROR }
                        .plus(
                            UiMessage(
                                id = viewModel.newId(),
                                role = UiRole.ERROR,
                                text = outcome.message,
                            ),
                        )
                state.copy(messages = messages, isStreaming = false, retryAvailable = true)
            }
        } else if (viewModel.timeUsedThisRound != null) {
            // 本轮用过自设时间：清掉角标
            viewModel.timeUsedThisRound = null
            viewModel._state.update { it.copy(customTime = "") }
            val operatorId = viewModel._state.value.operatorId
            if (operatorId != null) {
                val repository = viewModel.operatorRepository
                // The stored value is cleared in a launched coroutine, so emit returns before
                // setCustomTime finishes. When operatorId is null, only the in-memory state is
                // cleared.
                viewModel.viewModelScope.launch {
                    // 清空自设时间
                    repository.setCustomTime(operatorId, null)
                }
            }
        }
    }
}
