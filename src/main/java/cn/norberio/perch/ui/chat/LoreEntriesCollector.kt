/*
 * Stores each emitted lore list on the view model, replacing the previous list without touching UI
 * state.
 */
package cn.norberio.perch.ui.chat

import cn.norberio.perch.data.LoreEntry
import kotlinx.coroutines.flow.FlowCollector

internal class LoreEntriesCollector(
    val viewModel: ChatViewModel,
) : FlowCollector<List<LoreEntry>> {
    override suspend fun emit(entries: List<LoreEntry>) {
        viewModel.loreEntries = entries
    }
}
