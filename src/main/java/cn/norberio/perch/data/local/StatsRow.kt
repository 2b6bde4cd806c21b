/*
 * Holds five counts side by side as one row of summary statistics.
 */
package cn.norberio.perch.data.local

data class StatsRow(
    val operatorCount: Int,
    val conversationCount: Int,
    val turnCount: Int,
    val tokenTotal: Int,
    val imageCount: Int
)
