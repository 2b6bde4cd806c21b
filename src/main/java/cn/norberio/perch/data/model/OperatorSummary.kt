/*
 * Immutable operator record; avatarPath may be null, isCustom defaults to false.
 */
package cn.norberio.perch.data.model

data class OperatorSummary(
    val id: String,
    val nameCn: String,
    val operatorClass: String,
    val faction: String,
    val avatarPath: String?,
    val isCustom: Boolean = false,
)
