/*
 * Room queries over the custom_operator table, keyed by its entityId column: a newest-first flow
 * for lists, one-shot reads by id, a count and all rows, plus upsert and delete by id.
 */
package cn.norberio.perch.data.local

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

/**
 * 自定义干员 Dao。
 */
@Dao
interface CustomOperatorDao {

    /** 按创建时间倒序全量观察自定义干员（新建的在前）。 */
    @Query("SELECT * FROM custom_operator ORDER BY createdAt DESC")
    fun observeAll(): Flow<List<CustomOperatorEntity>>

    /** 按 id 删除一条自定义干员，返回删掉的行数。 */
    @Query("DELETE FROM custom_operator WHERE entityId = :id")
    suspend fun delete(id: String): Int

    /**
     * This replaces the row whose entityId matches, and otherwise inserts a new one.
     */
    @Upsert
    suspend fun upsert(entity: CustomOperatorEntity)

    /** 按 id 取一条自定义干员。 */
    @Query("SELECT * FROM custom_operator WHERE entityId = :id")
    suspend fun byId(id: String): CustomOperatorEntity?

    /** 自定义干员总数。 */
    @Query("SELECT COUNT(*) FROM custom_operator")
    suspend fun count(): Int

    /** 全部自定义干员（一次性）。 */
    @Query("SELECT * FROM custom_operator")
    suspend fun allOnce(): List<CustomOperatorEntity>
}
