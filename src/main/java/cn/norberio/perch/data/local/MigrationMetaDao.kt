/*
 * Records one-time migrations by key; isDone returns 0 or 1 since key is the primary key, and
 * calling markDone again just replaces doneAt.
 */
package cn.norberio.perch.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface MigrationMetaDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun markDone(entity: MigrationMetaEntity)

    @Query("SELECT COUNT(*) FROM migration_meta WHERE key = :key")
    suspend fun isDone(key: String): Int
}
