package cn.norberio.perch.ui.search

// Default content type for chat group result items: none.
object GroupNullContentType : (Any?) -> Any? {
    /**
     * Null means all group items share one content type for reuse.
     */
    override fun invoke(item: Any?): Nothing? = null
}
