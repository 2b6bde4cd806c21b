/*
 * Each row records the tokens of one call under a purpose and an optional conversation; the two
 * indices cover the conversationId IN deletes and the createdAt ordering.
 */
package cn.norberio.perch.data.local

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * 一次 LLM 调用的 token 用量。
 */
@Entity(
    tableName = "token_usage",
    indices = [Index("conversationId"), Index("createdAt")],
)
public data class TokenUsageEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val purpose: String,
    val conversationId: String? = null,
    val promptTokens: Int,
    val completionTokens: Int,
    val totalTokens: Int,
    val createdAt: Long,
)
