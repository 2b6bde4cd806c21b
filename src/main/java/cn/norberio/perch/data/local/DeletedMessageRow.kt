package cn.norberio.perch.data.local

/**
 * 已删除消息（回收站）行的轻量字段。
 *
 * [id] 为记录 ID；[content] 为被删消息的正文。
 */
data class DeletedMessageRow(
    val id: String,
    val role: String,
    val content: String,
    val createdAt: Long,
)
