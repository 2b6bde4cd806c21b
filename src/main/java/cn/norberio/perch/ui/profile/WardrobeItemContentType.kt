/*
 * Adapts a per-item content-type function to an index-based one by looking up items[index] first.
 */
package cn.norberio.perch.ui.profile

class WardrobeItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return contentType(item)
    }
}
