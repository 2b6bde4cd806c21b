/*
 * Turns a per-item content-type function into a lookup by position in the conversation list.
 */
package cn.norberio.perch.ui.conversations

import cn.norberio.perch.data.model.ConversationSummary

class ItemContentTypeLookup(
    private val contentType: (Any) -> Any?,
    private val items: List<ConversationSummary>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
