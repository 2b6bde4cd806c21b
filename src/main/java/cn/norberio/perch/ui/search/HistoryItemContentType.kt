package cn.norberio.perch.ui.search

// Resolves the content type of the history item at the given index.
class HistoryItemContentType(private val contentType: (String) -> Any?, private val items: List<String>) :
    (Int) -> Any? {
    /**
     * The index is resolved against items, so both lists must stay in sync.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
