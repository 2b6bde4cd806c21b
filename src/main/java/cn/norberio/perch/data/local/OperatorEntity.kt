/*
 * Room entity for one operator row, keyed by a string entityId and storing names, classification
 * text, image and avatar paths, a pack JSON payload with an optional backup, and per-operator
 * reply settings.
 */
package cn.norberio.perch.data.local

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * These indices are not unique, so two operators may share a name or an avatar path; they speed up
 * lookups on those columns.
 */
@Entity(
    tableName = "operators",
    indices = [
        Index(value = ["nameCn"]),
        Index(value = ["nameEn"]),
        Index(value = ["avatarPath"]),
    ],
)
/**
 * Trailing fields have defaults, so callers may omit them.
 */
data class OperatorEntity(
    @PrimaryKey
    val entityId: String,
    val nameCn: String,
    val nameEn: String,
    val race: String,
    val operatorClass: String,
    val branch: String,
    val faction: String,
    val avatarPath: String?,
    val imagePaths: String,
    val packJson: String,
    val userEdited: Boolean,
    val updatedAt: Long,
    val packJsonBackup: String? = null,
    val selectedSkin: String? = null,
    val skinImages: String? = null,
    val avatarPaths: String? = null,
    val selectedAvatar: String? = null,
    val timeMode: String? = null,
    val customTime: String? = null,
    val replyCount: Int = 3,
    val replyCountWeight: Float = 0f,
    val replyLengthLevel: Int = 3,
    val replyLengthWeight: Float = 0f,
    val isCustom: Boolean = false,
    val selectedPortrait: String? = null,
)
