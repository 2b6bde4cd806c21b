/*
 * Declares Room queries over the memories table, where each entry belongs to a characterId and a
 * memoryType and is ordered by timestamp. The per-type reads, counts, latest-timestamp lookup and
 * trimming all filter on both keys, so entries of different types never mix in their results.
 */
package cn.norberio.perch.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface MemoryDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(entity: MemoryEntity): Long

    /** 批量写入（备份导入用），id 为 0 的条目由库分配新 id。 */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(items: List<MemoryEntity>)

    /**
     * Returns the newest entries first, at most limit rows; in SQLite a negative LIMIT means no
     * limit.
     */
    @Query("SELECT * FROM memories WHERE characterId = :characterId AND memoryType = :type ORDER BY timestamp DESC LIMIT :limit")
    suspend fun listByType(characterId: String, type: String, limit: Int): List<MemoryEntity>

    @Query("SELECT * FROM memories WHERE characterId = :characterId AND memoryType = :type ORDER BY timestamp DESC")
    fun observeByType(characterId: String, type: String): Flow<List<MemoryEntity>>

    @Query("SELECT COUNT(*) FROM memories WHERE characterId = :characterId AND memoryType = :type")
    suspend fun countByType(characterId: String, type: String): Int

    @Query("DELETE FROM memories WHERE characterId = :characterId")
    suspend fun deleteByCharacter(characterId: String)

    /**
     * Unlike the per-type reads, this spans every type and returns the oldest entries first.
     */
    @Query("SELECT * FROM memories WHERE characterId = :characterId ORDER BY timestamp ASC")
    suspend fun listAll(characterId: String): List<MemoryEntity>

    @Query("SELECT * FROM memories")
    suspend fun allOnce(): List<MemoryEntity>

    @Query("DELETE FROM memories WHERE id = :id")
    suspend fun deleteById(id: Long)

    /**
     * An id with no matching row updates nothing.
     */
    @Query("UPDATE memories SET content = :content WHERE id = :id")
    suspend fun updateContent(id: Long, content: String)

    // 取同库最大 timestamp，没有条目时为 0
    @Query("SELECT COALESCE(MAX(timestamp), 0) FROM memories WHERE characterId = :characterId AND memoryType = :type")
    suspend fun latestTimestamp(characterId: String, type: String): Long

    // 同库 timestamp 晚于 since 的条目数
    @Query("SELECT COUNT(*) FROM memories WHERE characterId = :characterId AND memoryType = :type AND timestamp > :since")
    suspend fun countSince(characterId: String, type: String, since: Long): Int

    // 只保留同库 timestamp 最大的 :keep 条，删除更旧的条目。LIMIT 写在子查询里
    // （SQLite 默认不支持 DELETE 直接带 LIMIT）。
    @Query(
        "DELETE FROM memories WHERE characterId = :characterId AND memoryType = :type AND id NOT IN (" +
            "SELECT id FROM memories WHERE characterId = :characterId AND memoryType = :type " +
            "ORDER BY timestamp DESC, id DESC LIMIT :keep)",
    )
    /**
     * Example: five entries with timestamps 1 to 5 and keep 3 delete the two oldest. When
     * timestamps are equal, the entry with the higher id is kept. A keep of 0 clears the type, and
     * a negative keep deletes nothing because the subquery then has no limit.
     */
    suspend fun trimTo(characterId: String, type: String, keep: Int)
}
