package cn.norberio.perch.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/** 导入元数据：记录导入的版本、导入时间、算子数、图片数。 */
@Entity(tableName = "import_meta")
data class ImportMetaEntity(
    @PrimaryKey val id: String,
    val version: String,
    val importedAt: Long,
    val operatorCount: Int,
    val imageCount: Int? = null,
)
