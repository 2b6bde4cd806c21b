/*
 * Room table row for one user-added portrait of a character, keyed by id, with a composite index
 * on characterId and sortOrder that fits per-character lookups ordered by sortOrder.
 */
package cn.norberio.perch.data.local

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * 用户为干员自行添加的本地立绘。
 *
 * 仅记录元信息，图片本身以文件路径引用。
 */
@Entity(
    tableName = "custom_operator_portraits",
    indices = [Index(value = ["characterId", "sortOrder"])]
)
data class CustomOperatorPortraitEntity(
    @PrimaryKey val id: String,
    /** 所属干员的 ID。 */
    val characterId: String,
    val label: String,
    /** 立绘文件路径。 */
    val path: String,
    val description: String = "",
    val createdAt: Long,
    /** 在同一干员下的排序序号。 */
    val sortOrder: Int
)
