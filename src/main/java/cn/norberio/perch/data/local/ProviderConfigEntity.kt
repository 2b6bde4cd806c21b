/*
 * Defines the Room row for the provider_config table. It is keyed by a string id, and its sort
 * order and creation time are required.
 */
package cn.norberio.perch.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Apart from those, every column, keyIv and keyCipher included, is nullable and defaults to null,
 * so callers may leave them out.
 */
@Entity(tableName = "provider_config")
data class ProviderConfigEntity(
    @PrimaryKey val id: String,
    val baseUrl: String,
    val model: String,
    val keyIv: String? = null,
    val keyCipher: String? = null,
    val sortOrder: Int,
    val createdAt: Long,
    val displayName: String? = null,
    val vendorId: String? = null,
    val protocol: String? = null,
    val thinkingEnabled: Int? = null,
    val thinkingLevel: String? = null,
    val thinkingBudget: Int? = null,
    val maxOutputTokens: Int? = null,
)
