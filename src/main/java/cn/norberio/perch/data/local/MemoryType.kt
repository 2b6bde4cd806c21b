/*
 * String values for the memoryType column, with all listing the three.
 */
package cn.norberio.perch.data.local

object MemoryType {
    const val SHORT = "short_term"
    const val MID = "mid_term"
    const val LONG = "long_term"

    val all = listOf(SHORT, MID, LONG)
}
