/*
 * Declares the Room queries for portrait rows, each identified by id and grouped by characterId,
 * with every per-operator list ordered by sortOrder and then createdAt. maxOrder gives the highest
 * position so a caller can append after it, and reorder rewrites positions by calling setOrder
 * once per id. Bulk removal either goes by source, so only synced rows are cleared, or by
 * operator, which clears both sources.
 */
package cn.norberio.perch.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

/**
 * 人格库里的干员立绘表 operator_portrait。
 *
 * [OperatorPortraitEntity.source] 为 "upload" 的是用户上传的立绘，为 "custom" 的是从共享库
 * 同步来的自定义干员立绘（每次同步整批删掉重建）。同一干员的立绘按 sortOrder、createdAt 排列。
 */
@Dao
interface OperatorPortraitDao {
    /** 同 id 整行替换。 */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entity: OperatorPortraitEntity)

    /**
     * Room re-runs this query and emits a new list whenever operator_portrait changes, so a
     * collector follows uploads, edits and reorders without polling.
     */
    @Query("SELECT * FROM operator_portrait WHERE characterId = :characterId ORDER BY sortOrder ASC, createdAt ASC")
    fun observeByCharacter(characterId: String): Flow<List<OperatorPortraitEntity>>

    @Query("SELECT * FROM operator_portrait WHERE characterId = :characterId ORDER BY sortOrder ASC, createdAt ASC")
    suspend fun listByCharacter(characterId: String): List<OperatorPortraitEntity>

    /**
     * Returns null when no row has this id.
     */
    @Query("SELECT * FROM operator_portrait WHERE id = :id")
    suspend fun byId(id: String): OperatorPortraitEntity?

    /** 该干员当前最大排序号；没有立绘时为 -1。 */
    @Query("SELECT COALESCE(MAX(sortOrder), -1) FROM operator_portrait WHERE characterId = :characterId")
    suspend fun maxOrder(characterId: String): Int

    /** 只改命名和描述。 */
    @Query("UPDATE operator_portrait SET label = :label, description = :description WHERE id = :id")
    suspend fun updateMeta(id: String, label: String, description: String)

    @Query("DELETE FROM operator_portrait WHERE id = :id")
    suspend fun delete(id: String)

    /**
     * Writes one position without touching other rows; two rows can end up sharing a sortOrder,
     * and createdAt then decides their order.
     */
    @Query("UPDATE operator_portrait SET sortOrder = :order WHERE id = :id")
    suspend fun setOrder(id: String, order: Int)

    /** 按 [ids] 的先后把排序号写成 0、1、2…，整体在一个事务里完成。 */
    @Transaction
    suspend fun reorder(ids: List<String>) {
        // Example: ids [b, a, c] sets b=0, a=1, c=2; rows not listed keep their old value, and an
        // unknown id updates nothing.
        ids.forEachIndexed { index, id -> setOrder(id, index) }
    }

    /** 全部用户上传的立绘（备份用），按干员、排序号排列。 */
    @Query("SELECT * FROM operator_portrait WHERE source = 'upload' ORDER BY characterId ASC, sortOrder ASC, createdAt ASC")
    suspend fun allUploaded(): List<OperatorPortraitEntity>

    /** 删掉全部从共享库同步来的自定义干员立绘。 */
    @Query("DELETE FROM operator_portrait WHERE source = 'custom'")
    suspend fun deleteAllCustomSynced()

    @Query("DELETE FROM operator_portrait WHERE characterId = :characterId")
    suspend fun deleteByCharacter(characterId: String)
}
