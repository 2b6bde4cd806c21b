/*
 * Mirrors the in-progress reply for this conversation into the view model's UI state. Each emitted
 * map is looked up by viewModel.conversationId. A matching reply either rewrites its assistant
 * message or appends a new one. If the map has no entry for this conversation while the state
 * still shows streaming, it calls viewModel.reloadAfterGeneration().
 */
package cn.norberio.perch.ui.chat

import cn.norberio.perch.orchestration.ActiveReply
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class AssistantReplyCollector(
    val viewModel: ChatViewModel,
) : FlowCollector<Map<String, ActiveReply>> {
    override suspend fun emit(replies: Map<String, ActiveReply>) {
        val reply = replies[viewModel.conversationId]
        if (reply != null) {
            // update may rerun this lambda if the state changed concurrently, so the lambda must
            // stay free of side effects.
            viewModel._state.update { state ->
                val hasAssistant = state.messages.any { it.id == reply.assistantId }
                // Example: with messages [u1, a1], assistantId a1 rewrites a1 in place. With
                // assistantId a2, a new row is appended, giving [u1, a1, a2].
                val messages =
                    if (hasAssistant) {
                        state.messages.map { message ->
                            if (message.id == reply.assistantId) {
                                message.copy(
                                    reasoning = reply.reasoning,
                                    text = reply.text,
                                    isStreaming = true,
                                )
                            } else {
                                message
                            }
                        }
                    } else {
                        state.messages +
                            UiMessage(
                                id = reply.assistantId,
                                role = UiRole.ASSISTANT,
                                text = reply.text,
                                reasoning = reply.reasoning,
                                isStreaming = true,
                            )
                    }
                state.copy(messages = messages, isStreaming = true, retryAvailable = false)
            }
        } else if (viewModel._state.value.isStreaming) {
            viewModel.reloadAfterGeneration()
        }
    }
}
