package cn.norberio.perch.ui.search

// Resolves the lazy-list key of the history item at the given index.
class HistoryItemKey(private val key: (String) -> Any, private val items: List<String>) : (Int) -> Any {
    /**
     * Duplicate query strings would produce duplicate keys if key returns the string.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
