package cn.norberio.perch.ui.conversations

// Default per-item content type: every item reports none.
object NullItemKey : (Any?) -> Nothing? {
    /**
     * Returns null for any item, so no item is ever given a content type.
     */
    override fun invoke(item: Any?) = null
}
