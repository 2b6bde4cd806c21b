package cn.norberio.perch.ui.worldbook

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import cn.norberio.perch.data.LoreEntry

private class WorldBookItemContent(
    private val items: List<LoreEntry>,
    private val onToggleEnabled: (String, Boolean) -> Unit,
    private val editing: MutableState<LoreEntry?>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(
        p1: LazyItemScope,
        p2: Int,
    ) {
        // The index must be within items; the lambdas capture this entry, not the index.
        val entry = items[p2]
        LoreItem(
            entry,
            onEdit = { editing.value = entry },
            onToggleEnabled = { on -> onToggleEnabled(entry.id, on) },
        )
    }
}
