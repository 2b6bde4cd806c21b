/*
 * Adapts a per-item content-type function into an index lookup over a fixed list.
 */
package cn.norberio.perch.ui.worldbook

private class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
