package cn.norberio.perch.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 单个角色的记忆配置。
 *
 * - [shortTermTriggerRounds]：短期记忆累积多少轮后触发中期提炼（默认 10）。
 * - [shortTermMaxCount]：短期记忆存储上限（默认 100）。
 * - [midTermMaxCount] / [longTermMaxCount]：中 / 长期记忆的存储上限（默认 50 / 20）。
 * - [historyCutoff]：历史聊天记录的截断时间戳（默认 0）。
 */
@Entity(tableName = "memory_config")
data class MemoryConfigEntity(
    @PrimaryKey val characterId: String,
    val shortTermTriggerRounds: Int = 10,
    val shortTermMaxCount: Int = 100,
    val midTermMaxCount: Int = 50,
    val longTermMaxCount: Int = 20,
    val historyCutoff: Long = 0L,
)
