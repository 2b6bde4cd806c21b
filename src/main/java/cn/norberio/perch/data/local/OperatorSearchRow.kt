package cn.norberio.perch.data.local

/** Projection row returned by operator search. */
data class OperatorSearchRow(
    val entityId: String, val nameCn: String, val nameEn: String,
    val operatorClass: String, val faction: String, val race: String,
    val branch: String, val selectedAvatar: String?, val avatarPaths: String?,
)
