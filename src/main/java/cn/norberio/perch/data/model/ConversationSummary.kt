/*
 * One conversation's row data; unreadCount defaults to 0 and pinned to false when omitted.
 */
package cn.norberio.perch.data.model

data class ConversationSummary(
    val id: String,
    val operatorId: String?,
    val title: String,
    val operatorName: String,
    val avatarPath: String?,
    val lastText: String,
    val lastActiveAt: Long,
    val unreadCount: Int = 0,
    val pinned: Boolean = false,
)
