/*
 * Key function that ignores its argument and always returns null.
 */
package cn.norberio.perch.ui.worldbook

private object NoItemKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
