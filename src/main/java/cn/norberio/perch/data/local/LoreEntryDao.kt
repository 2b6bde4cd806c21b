/*
 * Room DAO for the lore_entry table, with an upsert, Flow queries that re-emit when the table
 * changes, one-shot suspend reads, and deletes by id or by operator. Every list query sorts by
 * priority descending, then createdAt ascending, then rowid as a final tiebreak.
 */
package cn.norberio.perch.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface LoreEntryDao {

    /**
     * With REPLACE, a row that collides on a unique constraint is deleted and the new entity
     * inserted, so upsert overwrites every column.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entity: LoreEntryEntity)

    /** 全量词条，按优先级降序、创建时间升序。 */
    @Query("SELECT * FROM lore_entry ORDER BY priority DESC, createdAt ASC, rowid ASC")
    fun observeAll(): Flow<List<LoreEntryEntity>>

    /** operatorId 为空时取全局词条（operatorId 为空），否则仅取属于该算子的词条。 */
    @Query(
        """
        SELECT * FROM lore_entry
        WHERE (:operatorId IS NULL AND operatorId IS NULL)
           OR (:operatorId IS NOT NULL AND operatorId = :operatorId)
        ORDER BY priority DESC, createdAt ASC, rowid ASC
        """
    )
    /**
     * Needs the explicit IS NULL branch because `operatorId = NULL` never matches in SQL; a
     * non-null id returns only that operator's entries and leaves out global ones.
     */
    fun observeForScope(operatorId: String?): Flow<List<LoreEntryEntity>>

    @Query("SELECT * FROM lore_entry ORDER BY priority DESC, createdAt ASC, rowid ASC")
    suspend fun allOnce(): List<LoreEntryEntity>

    /**
     * Returns null when no row has this id.
     */
    @Query("SELECT * FROM lore_entry WHERE id = :id")
    suspend fun byId(id: String): LoreEntryEntity?

    @Query("DELETE FROM lore_entry WHERE id = :id")
    suspend fun delete(id: String)

    /** 删除某算子的全部专属词条。 */
    @Query("DELETE FROM lore_entry WHERE operatorId = :operatorId")
    suspend fun deleteByOperator(operatorId: String)
}
