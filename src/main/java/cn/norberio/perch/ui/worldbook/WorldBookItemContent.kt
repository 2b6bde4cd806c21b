/*
 * Holds the row renderer for a lore entry list: each index draws that entry, a click stores it in
 * the shared editing state, and toggling forwards the entry's id with the new flag.
 */
package cn.norberio.perch.ui.worldbook

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import cn.norberio.perch.data.LoreEntry

private class WorldBookItemContent(
    private val items: List<LoreEntry>,
    private val onToggleEnabled: (String, Boolean) -> Unit,
    private val editing: MutableState<LoreEntry?>,
) {
    /** 列表行内容：作为 LazyColumn 的 itemContent 按下标绘制一条设定。 */
    val content: @Composable LazyItemScope.(Int) -> Unit = { index ->
        val entry = items[index]
        LoreItem(
            entry,
            onClick = { editing.value = entry },
            onToggleEnabled = { on -> onToggleEnabled(entry.id, on) },
        )
    }
}
