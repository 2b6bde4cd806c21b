package cn.norberio.perch.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 角色卡实体（酒馆角色卡 V2）。
 */
@Entity(tableName = "character_cards")
data class CharacterCardEntity(
    @PrimaryKey val id: String,
    val name: String,
    val description: String,
    val personality: String,
    val scenario: String,
    val firstMessage: String,
    val exampleDialogue: String,
    val ipTag: String?,
    val sourceFormat: String,   // CardSourceFormat 取值之一
    val createdAt: Long,
)
