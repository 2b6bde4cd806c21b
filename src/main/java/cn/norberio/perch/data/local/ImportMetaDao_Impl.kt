/*
 * Implements ImportMetaDao with Room's statement APIs. An insert adapter binds an ImportMetaEntity
 * into an INSERT OR REPLACE statement. byId prepares a query, binds the id and maps at most one
 * row back into an entity. Both methods run through performSuspending on the given database: the
 * write runs inside a transaction and the read runs as read-only.
 */
package cn.norberio.perch.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.collections.emptyList
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION")
class ImportMetaDao_Impl(
  __db: RoomDatabase,
) : ImportMetaDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfImportMetaEntity: EntityInsertAdapter<ImportMetaEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfImportMetaEntity = object : EntityInsertAdapter<ImportMetaEntity>() {
      // The column order here fixes the placeholder indexes 1 to 5 used by bind.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `import_meta` (`id`,`version`,`importedAt`,`operatorCount`,`imageCount`) VALUES (?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ImportMetaEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.version)
        statement.bindLong(3, entity.importedAt)
        statement.bindLong(4, entity.operatorCount.toLong())
        // imageCount is nullable, so a null is stored as SQL NULL rather than as a number.
        val _tmpImageCount: Int? = entity.imageCount
        if (_tmpImageCount == null) {
          statement.bindNull(5)
        } else {
          statement.bindLong(5, _tmpImageCount.toLong())
        }
      }
    }
  }

  /**
   * The flags are read-only false and in-transaction true; a row that conflicts is replaced rather
   * than raising an error.
   */
  public override suspend fun upsert(entity: ImportMetaEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfImportMetaEntity.insert(_connection, entity)
  }

  public override suspend fun byId(id: String): ImportMetaEntity? {
    val _sql: String = "SELECT * FROM import_meta WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        // Indexes are looked up by name, so a missing column throws before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
        val _columnIndexOfImportedAt: Int = getColumnIndexOrThrow(_stmt, "importedAt")
        val _columnIndexOfOperatorCount: Int = getColumnIndexOrThrow(_stmt, "operatorCount")
        val _columnIndexOfImageCount: Int = getColumnIndexOrThrow(_stmt, "imageCount")
        val _result: ImportMetaEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpVersion: String
          _tmpVersion = _stmt.getText(_columnIndexOfVersion)
          val _tmpImportedAt: Long
          _tmpImportedAt = _stmt.getLong(_columnIndexOfImportedAt)
          val _tmpOperatorCount: Int
          // The value is read as a 64-bit integer and narrowed with toInt, so values outside Int
          // range wrap.
          _tmpOperatorCount = _stmt.getLong(_columnIndexOfOperatorCount).toInt()
          val _tmpImageCount: Int?
          if (_stmt.isNull(_columnIndexOfImageCount)) {
            _tmpImageCount = null
          } else {
            _tmpImageCount = _stmt.getLong(_columnIndexOfImageCount).toInt()
          }
          _result = ImportMetaEntity(
            id = _tmpId,
            version = _tmpVersion,
            importedAt = _tmpImportedAt,
            operatorCount = _tmpOperatorCount,
            imageCount = _tmpImageCount,
          )
        } else {
          // No matching row yields null; only the first row is read even if several rows matched.
          _result = null
        }
        _result
      } finally {
        // Closes the statement even when binding or reading throws.
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
