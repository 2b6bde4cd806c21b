/*
 * Turns a list index into its item's key; out-of-range indexes throw.
 */
package cn.norberio.perch.ui.chat

private class ItemKeyLookup(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
