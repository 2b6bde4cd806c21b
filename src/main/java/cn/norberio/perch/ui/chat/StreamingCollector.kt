/*
 * Mirrors the streaming flag into UI state. The reply and outcome collectors also write
 * isStreaming, so the latest write wins.
 */
package cn.norberio.perch.ui.chat

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class StreamingCollector(
    val viewModel: ChatViewModel,
) : FlowCollector<Boolean> {
    override suspend fun emit(streaming: Boolean) {
        viewModel._state.update { it.copy(isStreaming = streaming) }
    }
}
