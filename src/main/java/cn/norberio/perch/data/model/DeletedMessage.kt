/*
 * Carries a deleted message's id, role, text and creation time.
 */
package cn.norberio.perch.data.model

data class DeletedMessage(
    val id: String,
    val role: String,
    val text: String,
    val createdAt: Long,
)
