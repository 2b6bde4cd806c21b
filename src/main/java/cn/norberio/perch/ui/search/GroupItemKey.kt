package cn.norberio.perch.ui.search

import cn.norberio.perch.data.model.ChatGroupHit

// Resolves the lazy-list key of the chat group item at the given index.
class GroupItemKey(private val key: (ChatGroupHit) -> Any, private val items: List<ChatGroupHit>) :
    (Int) -> Any {
    /**
     * Throws if index is out of range; keys must stay unique across the list.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
