/*
 * Declares import_meta access: upsert replaces a conflicting row instead of failing, and byId
 * returns the matching row or null.
 */
package cn.norberio.perch.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface ImportMetaDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entity: ImportMetaEntity)

    @Query("SELECT * FROM import_meta WHERE id = :id")
    suspend fun byId(id: String): ImportMetaEntity?
}
