package cn.norberio.perch.ui.operators

/** 列表分组：首字母 + 该组在列表中的起始下标。 */
data class OperatorSection(
    val letter: String,
    val startIndex: Int,
)
