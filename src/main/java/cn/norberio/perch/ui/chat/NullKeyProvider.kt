/*
 * Key function that ignores its argument and always returns null.
 */
package cn.norberio.perch.ui.chat

private object NullKeyProvider : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
