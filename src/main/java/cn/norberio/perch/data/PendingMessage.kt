package cn.norberio.perch.data

/**
 * 待发送（已缓存、尚未随请求发出）的一条用户消息。
 */
data class PendingMessage(
    val id: String,
    val conversationId: String,
    val text: String,
    val sceneMode: String?,
    val createdAt: Long,
)
