/*
 * Room DAO for the per-character history of trust changes. It offers single and bulk inserts that
 * abort on an id clash, a live Flow and a one-shot list of one character's events newest first, a
 * full dump for export and a per-character delete.
 */
package cn.norberio.perch.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
public interface TrustEventDao {
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(entity: TrustEventEntity): Long

    /** 批量写入（备份导入用），id 为 0 的条目由库分配新 id。 */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertAll(items: List<TrustEventEntity>)

    /**
     * The flow emits a new list whenever trust_events changes.
     */
    @Query("SELECT * FROM trust_events WHERE characterId = :characterId ORDER BY createdAt DESC")
    fun observeByCharacter(characterId: String): Flow<List<TrustEventEntity>>

    @Query("SELECT * FROM trust_events WHERE characterId = :characterId ORDER BY createdAt DESC")
    suspend fun listByCharacter(characterId: String): List<TrustEventEntity>

    /**
     * Sorted by character and then oldest first, so each character's events come grouped in order.
     */
    @Query("SELECT * FROM trust_events ORDER BY characterId ASC, createdAt ASC")
    suspend fun allOnce(): List<TrustEventEntity>

    /**
     * Removes all of one character's history, so a later observeByCharacter emits an empty list.
     */
    @Query("DELETE FROM trust_events WHERE characterId = :characterId")
    suspend fun deleteByCharacter(characterId: String)
}
