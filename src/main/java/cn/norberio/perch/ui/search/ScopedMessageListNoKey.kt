/*
 * A function that ignores its argument and always returns null.
 */
package cn.norberio.perch.ui.search

object ScopedMessageListNoKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
