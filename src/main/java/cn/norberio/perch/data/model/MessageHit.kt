/*
 * Carries one matched message with its conversation and operator details.
 */
package cn.norberio.perch.data.model

data class MessageHit(
    val messageId: String,
    val conversationId: String,
    val role: String,
    val content: String,
    val createdAt: Long,
    val operatorId: String?,
    val operatorName: String?,
    val conversationTitle: String,
    val avatarPath: String?
) {
    /**
     * Non-blank operator name first, else non-blank title, else a fixed label.
     */
    val displayName: String
        get() = operatorName?.takeIf { it.isNotBlank() } ?: conversationTitle.takeIf { it.isNotBlank() } ?: "旧版对话"
}
