package cn.norberio.perch.ui.operators

import cn.norberio.perch.data.model.OperatorSummary

/**
 * [key] 映射 `{ index -> key(items[index]) }`，闭包捕获 [items] 与 [key] 原参数。
 */
class ItemKeyLookup(
    private val key: (Any) -> Any,
    private val items: List<OperatorSummary>,
) : (Int) -> Any {
    /**
     * Throws if index is outside items, so items must match the list passed to the lazy layout.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
