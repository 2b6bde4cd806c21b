/*
 * Room entity for one portrait row, stored under a characterId and ordered by sortOrder.
 */
package cn.norberio.perch.data.local

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The characterId index is not unique, so one character can own many portraits.
 */
@Entity(
    tableName = "operator_portraits",
    indices = [Index(value = ["characterId"])],
)
data class OperatorPortraitEntity(
    @PrimaryKey
    val id: String,
    val characterId: String,
    val label: String,
    val path: String,
    val description: String = "",
    val source: String,
    val createdAt: Long,
    val sortOrder: Int,
)
