package cn.norberio.perch.ui.operators

/**
 * [items] 的默认 key lambda，恒返回 null。
 */
object DefaultItemKey : (Any?) -> Any? {
    /**
     * Returning null makes the list fall back to position-based keys.
     */
    override fun invoke(item: Any?): Any? = null
}
