/*
 * Copies the character's mood and status text into UI state, turning a null status or null fields
 * into empty strings.
 */
package cn.norberio.perch.ui.chat

import cn.norberio.perch.data.CharacterStatus
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class CharacterStatusCollector(
    val viewModel: ChatViewModel,
) : FlowCollector<CharacterStatus?> {
    override suspend fun emit(status: CharacterStatus?) {
        viewModel._state.update {
            it.copy(mood = status?.mood.orEmpty(), statusText = status?.status.orEmpty())
        }
    }
}
