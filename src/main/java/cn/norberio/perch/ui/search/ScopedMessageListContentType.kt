/*
 * Turns a per-hit content-type function into an index-based one by looking each index up in items.
 */
package cn.norberio.perch.ui.search

import cn.norberio.perch.data.model.MessageHit

class ScopedMessageListContentType(
    private val contentType: (MessageHit) -> Any?,
    private val items: List<MessageHit>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
