/*
 * Turns a per-item key function into a lookup by position in the conversation list.
 */
package cn.norberio.perch.ui.conversations

import cn.norberio.perch.data.model.ConversationSummary

class ItemKeyLookup(
    private val key: (Any) -> Any,
    private val items: List<ConversationSummary>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
