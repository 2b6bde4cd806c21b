/*
 * Declares the Room queries on provider_config: a live list and a one-shot list in the same order,
 * lookup by id, a row count, and upkeep of positions. maxOrder gives the slot to append after, and
 * reorder rewrites the positions of the listed ids in one transaction.
 */
package cn.norberio.perch.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

/**
 * 服务商配置表 provider_config 的访问接口；共享库与旧人格库共用同一张表结构。
 * 列表一律按 sortOrder 升序、createdAt 升序排列。
 */
@Dao
interface ProviderConfigDao {
    /** 同 id 整行替换。 */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entity: ProviderConfigEntity)

    /**
     * Emits a fresh list each time provider_config changes, so a collector follows edits made
     * elsewhere.
     */
    @Query("SELECT * FROM provider_config ORDER BY sortOrder ASC, createdAt ASC")
    fun observeAll(): Flow<List<ProviderConfigEntity>>

    @Query("SELECT * FROM provider_config ORDER BY sortOrder ASC, createdAt ASC")
    suspend fun listAll(): List<ProviderConfigEntity>

    @Query("SELECT * FROM provider_config WHERE id = :id")
    suspend fun byId(id: String): ProviderConfigEntity?

    @Query("SELECT COUNT(*) FROM provider_config")
    suspend fun count(): Int

    /** 当前最大排序号；空表为 -1，加一即得首个序号 0。 */
    @Query("SELECT COALESCE(MAX(sortOrder), -1) FROM provider_config")
    suspend fun maxOrder(): Int

    @Query("DELETE FROM provider_config WHERE id = :id")
    suspend fun delete(id: String)

    @Query("UPDATE provider_config SET sortOrder = :order WHERE id = :id")
    suspend fun setOrder(id: String, order: Int)

    /** 按 [ids] 的先后把排序号写成 0、1、2…，整体在一个事务里完成。 */
    @Transaction
    suspend fun reorder(ids: List<String>) {
        // Each id takes its list index, so [x, y] gives x=0 and y=1; rows not listed keep their
        // positions.
        ids.forEachIndexed { index, id -> setOrder(id, index) }
    }
}
