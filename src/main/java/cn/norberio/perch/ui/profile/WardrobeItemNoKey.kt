/*
 * Key function that returns null for every item it is given.
 */
package cn.norberio.perch.ui.profile

object WardrobeItemNoKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
