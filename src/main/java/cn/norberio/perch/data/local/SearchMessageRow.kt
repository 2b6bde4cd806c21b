/*
 * Carries one search hit: a message's fields plus its conversation title and an optional operator
 * name and avatar path.
 */
package cn.norberio.perch.data.local

import androidx.room.ColumnInfo

data class SearchMessageRow(
    @ColumnInfo(name = "messageId") val messageId: String,
    @ColumnInfo(name = "conversationId") val conversationId: String,
    @ColumnInfo(name = "role") val role: String,
    @ColumnInfo(name = "content") val content: String,
    @ColumnInfo(name = "createdAt") val createdAt: Long,
    @ColumnInfo(name = "operatorId") val operatorId: String?,
    @ColumnInfo(name = "conversationTitle") val conversationTitle: String,
    @ColumnInfo(name = "operatorName") val operatorName: String?,
    @ColumnInfo(name = "avatarPath") val avatarPath: String?,
)
