/*
 * Each row records one signed trust delta for a character, with its fact and time; the composite
 * index matches the characterId filter plus createdAt sort.
 */
package cn.norberio.perch.data.local

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * 一条信任变化历史。
 */
@Entity(
    tableName = "trust_events",
    indices = [Index(value = ["characterId", "createdAt"])],
)
public data class TrustEventEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val characterId: String,
    val delta: Int,
    val fact: String,
    val createdAt: Long,
)
