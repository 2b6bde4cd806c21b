/*
 * Declares Room access to the per-character memory_config table, keyed by characterId.
 */
package cn.norberio.perch.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface MemoryConfigDao {
    /**
     * A row with the same characterId is replaced whole, not merged.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entity: MemoryConfigEntity)

    /**
     * Emits null while no row exists, and emits again after the table changes.
     */
    @Query("SELECT * FROM memory_config WHERE characterId = :characterId")
    fun observe(characterId: String): Flow<MemoryConfigEntity?>

    @Query("SELECT * FROM memory_config WHERE characterId = :characterId")
    suspend fun get(characterId: String): MemoryConfigEntity?

    @Query("SELECT * FROM memory_config")
    suspend fun allOnce(): List<MemoryConfigEntity>

    @Query("DELETE FROM memory_config WHERE characterId = :characterId")
    suspend fun delete(characterId: String)
}
