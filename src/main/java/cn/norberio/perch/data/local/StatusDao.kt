/*
 * Declares the Room queries on character_status, which holds one row per character id: upsert
 * writes a row, observe streams it, get and allOnce read once, and delete removes it.
 */
package cn.norberio.perch.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface StatusDao {
    /**
     * REPLACE overwrites the row with the same characterId instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entity: StatusEntity)

    @Query("SELECT * FROM character_status WHERE characterId = :characterId")
    fun observe(characterId: String): Flow<StatusEntity?>

    @Query("SELECT * FROM character_status WHERE characterId = :characterId")
    suspend fun get(characterId: String): StatusEntity?

    @Query("SELECT * FROM character_status")
    suspend fun allOnce(): List<StatusEntity>

    @Query("DELETE FROM character_status WHERE characterId = :characterId")
    suspend fun delete(characterId: String)
}
