/*
 * Turns queued messages into user-role UI rows flagged isPending and stores them in
 * pendingMessages, separate from the main messages list.
 */
package cn.norberio.perch.ui.chat

import cn.norberio.perch.data.PendingMessage
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class PendingMessagesCollector(
    val viewModel: ChatViewModel,
) : FlowCollector<List<PendingMessage>> {
    /**
     * The whole list is replaced on each emission, so an empty emission clears every pending row.
     * Fields id, text, createdAt and sceneMode carry over unchanged.
     */
    override suspend fun emit(pending: List<PendingMessage>) =
        viewModel._state.update { state ->
            state.copy(
                pendingMessages =
                    pending.map { p ->
                        UiMessage(
                            id = p.id,
                            role = UiRole.USER,
                            text = p.text,
                            createdAt = p.createdAt,
                            sceneMode = p.sceneMode,
                            isPending = true,
                        )
                    },
            )
        }
}
