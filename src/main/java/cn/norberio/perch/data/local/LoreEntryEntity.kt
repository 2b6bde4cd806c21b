package cn.norberio.perch.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 世界书条目。
 *
 * - [position]: 注入位置，见 [LorePosition]
 * - [isIpConstraint]: 是否被标记为 IP 约束硬规则
 * - [preventRecursion]: 是否阻止本条内容再次被其他条目命中
 * - [operatorId]: 创建该条目的操作人 id，可为 null
 */
@Entity(tableName = "lore_entries")
data class LoreEntryEntity(
    @PrimaryKey val id: String,
    val title: String,
    val keywords: String,
    val content: String,
    val position: String,
    val priority: Int,
    val enabled: Boolean,
    val preventRecursion: Boolean,
    val isIpConstraint: Boolean,
    val createdAt: Long,
    val operatorId: String? = null,
)
