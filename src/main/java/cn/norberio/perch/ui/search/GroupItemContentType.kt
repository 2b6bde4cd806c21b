package cn.norberio.perch.ui.search

import cn.norberio.perch.data.model.ChatGroupHit

// Resolves the content type of the chat group item at the given index.
class GroupItemContentType(private val contentType: (ChatGroupHit) -> Any?, private val items: List<ChatGroupHit>) :
    (Int) -> Any? {
    /**
     * The index refers to items, which must match the count given to the lazy list.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
