package cn.norberio.perch.data

// 记忆条目（短期/中期/长期）
data class MemoryItem(
    val id: Long,
    val characterId: String,
    val type: String,
    val content: String,        // 记忆内容
    val weight: Int,
    val timestamp: Long
)
