package cn.norberio.perch.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class MigrationMetaDao_Impl(
  __db: RoomDatabase,
) : MigrationMetaDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfMigrationMetaEntity: EntityInsertAdapter<MigrationMetaEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfMigrationMetaEntity = object : EntityInsertAdapter<MigrationMetaEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `migration_meta` (`key`,`doneAt`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: MigrationMetaEntity) {
        statement.bindText(1, entity.key)
        statement.bindLong(2, entity.doneAt)
      }
    }
  }

  public override suspend fun markDone(entity: MigrationMetaEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfMigrationMetaEntity.insert(_connection, entity)
  }

  public override suspend fun isDone(key: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM migration_meta WHERE key = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, key)
        val _result: Int
        if (_stmt.step()) {
          _result = _stmt.getLong(0).toInt()
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
