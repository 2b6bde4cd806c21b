package cn.norberio.perch.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/** 角色状态：情绪 + 自由状态文本 + 信任值 */
@Entity(tableName = "character_status")
data class StatusEntity(
    @PrimaryKey val characterId: String,
    val mood: String,
    val status: String,
    val trust: Int = 0
)
