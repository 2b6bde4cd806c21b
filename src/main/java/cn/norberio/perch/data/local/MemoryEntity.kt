/*
 * Room row for one stored memory of a character, indexed on characterId so per-character lookups
 * avoid a full table scan.
 */
package cn.norberio.perch.data.local

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "memories",
    indices = [Index("characterId")],
)
data class MemoryEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0L,
    val characterId: String,
    val memoryType: String,
    val content: String,
    val weight: Int = 3,
    val timestamp: Long,
)
