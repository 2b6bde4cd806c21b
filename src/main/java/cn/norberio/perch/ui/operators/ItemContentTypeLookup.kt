/*
 * Turns a per-item content-type function into a lookup by index over a captured operator list.
 */
package cn.norberio.perch.ui.operators

import cn.norberio.perch.data.model.OperatorSummary

/** [contentType] 映射 `{ index -> contentType(items[index]) }`，见 [ItemKeyLookup]。 */
class ItemContentTypeLookup(
    private val contentType: (OperatorSummary) -> Any?,
    private val items: List<OperatorSummary>,
) : (Int) -> Any? {
    /**
     * An index outside the list's range throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
