/*
 * Turns a per-hit key function into an index-based one; the index must lie within items.
 */
package cn.norberio.perch.ui.search

import cn.norberio.perch.data.model.MessageHit

class ScopedMessageListKey(
    private val key: (MessageHit) -> Any,
    private val items: List<MessageHit>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
