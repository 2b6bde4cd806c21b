/*
 * Immutable snapshot of five aggregate totals, each held as an Int.
 */
package cn.norberio.perch.data

data class PerchStats(
    val operatorCount: Int,
    val conversationCount: Int,
    val turnCount: Int,
    val tokenTotal: Int,
    val imageCount: Int,
)
