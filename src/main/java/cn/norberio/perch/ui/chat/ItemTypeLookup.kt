/*
 * Maps an index to the content type of items[index], possibly null; bad indexes throw.
 */
package cn.norberio.perch.ui.chat

private class ItemTypeLookup(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
