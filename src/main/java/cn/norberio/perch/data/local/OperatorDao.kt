/*
 * Room access to the operators table, which holds builtin rows and custom ones, with custom rows
 * further split by isEdited. Lists sort builtin first (DESC on 1 and 0), then by rankOrder, then
 * by name.
 */
package cn.norberio.perch.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface OperatorDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(items: List<OperatorEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(item: OperatorEntity)

    /**
     * Returns the number of rows changed, which is 0 when no row has the entity's primary key.
     */
    @Update
    suspend fun update(entity: OperatorEntity): Int

    @Query("SELECT * FROM operators ORDER BY builtin DESC, rankOrder ASC, name ASC")
    fun observeAll(): Flow<List<OperatorEntity>>

    @Query("SELECT * FROM operators ORDER BY builtin DESC, rankOrder ASC, name ASC")
    suspend fun allOnce(): List<OperatorEntity>

    @Query("SELECT id, name, rankOrder FROM operators")
    suspend fun searchRows(): List<OperatorSearchRow>

    @Query("SELECT id, name, rankOrder FROM operators WHERE id = :id")
    suspend fun searchRowById(id: String): OperatorSearchRow?

    @Query("SELECT * FROM operators WHERE entityId = :id")
    fun observeById(id: String): Flow<OperatorEntity?>

    /**
     * editedIds and customOperators split non-builtin rows by isEdited, so the two results never
     * share an id.
     */
    @Query("SELECT id FROM operators WHERE isEdited = 1 AND builtin = 0")
    suspend fun editedIds(): List<String>

    @Query("SELECT * FROM operators WHERE builtin = 0 AND isEdited = 0")
    suspend fun customOperators(): List<OperatorEntity>

    /**
     * The builtin = 0 guard makes this return 0 for a builtin id and leave that row in place.
     */
    @Query("DELETE FROM operators WHERE id = :id AND builtin = 0")
    suspend fun deleteCustomById(id: String): Int

    @Query("SELECT COUNT(*) FROM operators WHERE builtin = 1")
    suspend fun builtinCount(): Int

    @Query("SELECT id FROM operators WHERE builtin = 1")
    suspend fun builtinIds(): List<String>

    /**
     * Looks up by the entityId column, as observeById does, not by id like searchRowById.
     */
    @Query("SELECT * FROM operators WHERE entityId = :id")
    suspend fun byId(id: String): OperatorEntity?

    @Query("SELECT COUNT(*) FROM operators")
    suspend fun count(): Int
}
