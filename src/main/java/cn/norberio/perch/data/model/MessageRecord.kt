/*
 * One stored message; sceneMode and isDeleted default to null and false.
 */
package cn.norberio.perch.data.model

data class MessageRecord(
    val id: String,
    val role: String,
    val text: String,
    val status: String,
    val createdAt: Long,
    val sceneMode: String? = null,
    val isDeleted: Boolean = false
)
