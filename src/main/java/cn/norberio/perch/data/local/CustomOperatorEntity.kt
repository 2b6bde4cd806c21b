package cn.norberio.perch.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Custom operator stored in the custom_operator table.
 *
 * [packJson] holds the operator pack as JSON; [avatarPath] points to the avatar image.
 */
@Entity(tableName = "custom_operator")
data class CustomOperatorEntity(
    @PrimaryKey val entityId: String,
    val nameCn: String,
    val packJson: String,
    val avatarPath: String,
    val replyCount: Int = 3,
    val replyCountWeight: Float = 0f,
    val replyLengthLevel: Int = 3,
    val replyLengthWeight: Float = 0f,
    val initialMood: String = "",
    val initialStatus: String = "",
    val createdAt: Long,
    val updatedAt: Long,
)
