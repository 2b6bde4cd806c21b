/*
 * Adapts a per-item key function to take an index by looking up items[index].
 */
package cn.norberio.perch.ui.profile

class WardrobeItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return key(item)
    }
}
