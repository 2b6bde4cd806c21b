package cn.norberio.perch.ui.search

// Default content type for operator result items: none.
object OperatorNullContentType : (Any?) -> Any? {
    /**
     * Returning null puts every item under one shared content type, so any composition can be
     * reused for any row.
     */
    override fun invoke(item: Any?): Nothing? = null
}
