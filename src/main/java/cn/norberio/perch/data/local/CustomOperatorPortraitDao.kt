/*
 * Declares the Room queries for custom_operator_portrait; the generated implementation supplies
 * the SQL bodies. New portraits take maxOrder plus one as their sort slot, and setOrder or reorder
 * renumber existing ones.
 */
package cn.norberio.perch.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

/**
 * 共享库里的自定义干员立绘表 custom_operator_portrait；各人格库的 operator_portrait 由它同步。
 * 同一干员的立绘按 sortOrder、createdAt 排列。
 */
@Dao
interface CustomOperatorPortraitDao {
    /** 同 id 整行替换。 */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entity: CustomOperatorPortraitEntity)

    /**
     * Returns a Flow that runs the query again whenever the custom_operator_portrait table
     * changes, not only when this operator's rows change.
     */
    @Query("SELECT * FROM custom_operator_portrait WHERE characterId = :characterId ORDER BY sortOrder ASC, createdAt ASC")
    fun observeByCharacter(characterId: String): Flow<List<CustomOperatorPortraitEntity>>

    @Query("SELECT * FROM custom_operator_portrait WHERE characterId = :characterId ORDER BY sortOrder ASC, createdAt ASC")
    suspend fun listByCharacter(characterId: String): List<CustomOperatorPortraitEntity>

    /**
     * Rows come grouped by operator, with each group in display order.
     */
    @Query("SELECT * FROM custom_operator_portrait ORDER BY characterId ASC, sortOrder ASC, createdAt ASC")
    suspend fun allOnce(): List<CustomOperatorPortraitEntity>

    @Query("SELECT * FROM custom_operator_portrait WHERE id = :id")
    suspend fun byId(id: String): CustomOperatorPortraitEntity?

    /** 该干员当前最大排序号；没有立绘时为 -1。 */
    @Query("SELECT COALESCE(MAX(sortOrder), -1) FROM custom_operator_portrait WHERE characterId = :characterId")
    suspend fun maxOrder(characterId: String): Int

    @Query("DELETE FROM custom_operator_portrait WHERE id = :id")
    suspend fun delete(id: String)

    @Query("DELETE FROM custom_operator_portrait WHERE characterId = :characterId")
    suspend fun deleteByCharacter(characterId: String)

    /**
     * An id with no row updates nothing and raises no error.
     */
    @Query("UPDATE custom_operator_portrait SET sortOrder = :order WHERE id = :id")
    suspend fun setOrder(id: String, order: Int)

    /** 按 [ids] 的先后把排序号写成 0、1、2…，整体在一个事务里完成。 */
    @Transaction
    suspend fun reorder(ids: List<String>) {
        // For ids b, a, c, b gets 0, a gets 1 and c gets 2; portraits of the operator left out of
        // the list keep their old numbers.
        ids.forEachIndexed { index, id -> setOrder(id, index) }
    }
}
