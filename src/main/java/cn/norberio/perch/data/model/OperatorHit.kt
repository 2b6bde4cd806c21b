/*
 * Holds a reduced set of operator fields: identity, names, class, faction and avatar path.
 */
package cn.norberio.perch.data.model

data class OperatorHit(
    val id: String,
    val nameCn: String,
    val nameEn: String,
    val operatorClass: String,
    val faction: String,
    val avatarPath: String?,
)
