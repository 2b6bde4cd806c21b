/*
 * Logs a lore load failure to ChatLogStore as an error. The collector argument is unused and
 * nothing is emitted.
 */
package cn.norberio.perch.ui.chat

import cn.norberio.perch.data.ChatLogStore
import cn.norberio.perch.data.LoreEntry
import kotlinx.coroutines.flow.FlowCollector

internal class LoreLoadErrorHandler {
    suspend operator fun invoke(
        collector: FlowCollector<List<LoreEntry>>,
        e: Throwable,
    ) {
        ChatLogStore.append(ChatLogStore.Kind.ERROR, "世界书读取失败：${e.message}")
    }
}
