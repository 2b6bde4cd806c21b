/*
 * Copies every emitted lore list into the view model's state, replacing loreEntries wholesale,
 * even with an empty list.
 */
package cn.norberio.perch.ui.profile

import cn.norberio.perch.data.LoreEntry

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class LoreFlowCollector(private val viewModel: OperatorProfileViewModel) : FlowCollector<List<LoreEntry>> {
    override suspend fun emit(value: List<LoreEntry>) {
        viewModel._state.update { it.copy(loreEntries = value) }
    }
}
