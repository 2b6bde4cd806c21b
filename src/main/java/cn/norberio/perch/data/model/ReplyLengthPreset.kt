/*
 * Pairs a numeric level with a display label and range text.
 */
package cn.norberio.perch.data.model

data class ReplyLengthPreset(
    val level: Int,
    val label: String,
    val rangeText: String,
)
