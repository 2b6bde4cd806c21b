package cn.norberio.perch.ui.search

import cn.norberio.perch.data.model.OperatorHit

// Resolves the content type of the operator item at the given index.
class OperatorItemContentType(private val contentType: (OperatorHit) -> Any?, private val items: List<OperatorHit>) :
    (Int) -> Any? {
    /**
     * Looks up the item by index, so items must be the same list the lazy list was sized from.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
