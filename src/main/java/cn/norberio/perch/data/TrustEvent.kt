package cn.norberio.perch.data

/** 一条信赖变动记录。 */
data class TrustEvent(
    val id: Long,
    val characterId: String,
    val delta: Int,
    val fact: String,
    val createdAt: Long,
)
