/*
 * One row per completed migration key; a key appears at most once.
 */
package cn.norberio.perch.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "migration_meta")
data class MigrationMetaEntity(
    @PrimaryKey val key: String,
    val doneAt: Long,
)
