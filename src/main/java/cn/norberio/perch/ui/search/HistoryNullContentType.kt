package cn.norberio.perch.ui.search

// Default content type for search history items: none.
object HistoryNullContentType : (Any?) -> Any? {
    /**
     * Null gives all history rows a single shared content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
