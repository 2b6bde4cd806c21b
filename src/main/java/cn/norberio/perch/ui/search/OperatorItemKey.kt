package cn.norberio.perch.ui.search

import cn.norberio.perch.data.model.OperatorHit

// Resolves the lazy-list key of the operator item at the given index.
class OperatorItemKey(private val key: (OperatorHit) -> Any, private val items: List<OperatorHit>) :
    (Int) -> Any {
    /**
     * Index must be valid for items; the key function must give distinct, stable keys or the list
     * will fail.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
