package cn.norberio.perch.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import javax.`annotation`.processing.Generated
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "LocalVariableName")
@Generated(value = ["androidx.room.RoomProcessor"])
public class LoreEntryDao_Impl(
  __db: RoomDatabase,
) : LoreEntryDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfLoreEntryEntity: EntityInsertAdapter<LoreEntryEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfLoreEntryEntity = object : EntityInsertAdapter<LoreEntryEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `lore_entry` (`id`,`title`,`keywords`,`content`,`position`,`priority`,`enabled`,`preventRecursion`,`isIpConstraint`,`createdAt`,`operatorId`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: LoreEntryEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.title)
        statement.bindText(3, entity.keywords)
        statement.bindText(4, entity.content)
        statement.bindText(5, entity.position)
        statement.bindLong(6, entity.priority.toLong())
        val _tmp: Int = if (entity.enabled) 1 else 0
        statement.bindLong(7, _tmp.toLong())
        val _tmp_1: Int = if (entity.preventRecursion) 1 else 0
        statement.bindLong(8, _tmp_1.toLong())
        val _tmp_2: Int = if (entity.isIpConstraint) 1 else 0
        statement.bindLong(9, _tmp_2.toLong())
        statement.bindLong(10, entity.createdAt)
        val _tmpOperatorId: String? = entity.operatorId
        if (_tmpOperatorId == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpOperatorId)
        }
      }
    }
  }

  public override suspend fun upsert(entity: LoreEntryEntity): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfLoreEntryEntity.insert(_connection, entity)
  }

  public override fun observeAll(): Flow<List<LoreEntryEntity>> {
    val _sql: String =
        "SELECT * FROM lore_entry ORDER BY priority DESC, createdAt ASC, rowid ASC"
    return createFlow(__db, false, arrayOf("lore_entry")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfKeywords: Int = getColumnIndexOrThrow(_stmt, "keywords")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
        val _columnIndexOfPriority: Int = getColumnIndexOrThrow(_stmt, "priority")
        val _columnIndexOfEnabled: Int = getColumnIndexOrThrow(_stmt, "enabled")
        val _columnIndexOfPreventRecursion: Int = getColumnIndexOrThrow(_stmt,
            "preventRecursion")
        val _columnIndexOfIsIpConstraint: Int = getColumnIndexOrThrow(_stmt, "isIpConstraint")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfOperatorId: Int = getColumnIndexOrThrow(_stmt, "operatorId")
        val _result: MutableList<LoreEntryEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: LoreEntryEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpKeywords: String
          _tmpKeywords = _stmt.getText(_columnIndexOfKeywords)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpPosition: String
          _tmpPosition = _stmt.getText(_columnIndexOfPosition)
          val _tmpPriority: Int
          _tmpPriority = _stmt.getLong(_columnIndexOfPriority).toInt()
          val _tmpEnabled: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfEnabled).toInt()
          _tmpEnabled = _tmp != 0
          val _tmpPreventRecursion: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfPreventRecursion).toInt()
          _tmpPreventRecursion = _tmp_1 != 0
          val _tmpIsIpConstraint: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsIpConstraint).toInt()
          _tmpIsIpConstraint = _tmp_2 != 0
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpOperatorId: String?
          if (_stmt.isNull(_columnIndexOfOperatorId)) {
            _tmpOperatorId = null
          } else {
            _tmpOperatorId = _stmt.getText(_columnIndexOfOperatorId)
          }
          _item = LoreEntryEntity(_tmpId,_tmpTitle,_tmpKeywords,_tmpContent,_tmpPosition,_tmpPriority,_tmpEnabled,_tmpPreventRecursion,_tmpIsIpConstraint,_tmpCreatedAt,_tmpOperatorId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun allOnce(): List<LoreEntryEntity> {
    val _sql: String =
        "SELECT * FROM lore_entry ORDER BY priority DESC, createdAt ASC, rowid ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfKeywords: Int = getColumnIndexOrThrow(_stmt, "keywords")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
        val _columnIndexOfPriority: Int = getColumnIndexOrThrow(_stmt, "priority")
        val _columnIndexOfEnabled: Int = getColumnIndexOrThrow(_stmt, "enabled")
        val _columnIndexOfPreventRecursion: Int = getColumnIndexOrThrow(_stmt,
            "preventRecursion")
        val _columnIndexOfIsIpConstraint: Int = getColumnIndexOrThrow(_stmt, "isIpConstraint")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfOperatorId: Int = getColumnIndexOrThrow(_stmt, "operatorId")
        val _result: MutableList<LoreEntryEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: LoreEntryEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpKeywords: String
          _tmpKeywords = _stmt.getText(_columnIndexOfKeywords)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpPosition: String
          _tmpPosition = _stmt.getText(_columnIndexOfPosition)
          val _tmpPriority: Int
          _tmpPriority = _stmt.getLong(_columnIndexOfPriority).toInt()
          val _tmpEnabled: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfEnabled).toInt()
          _tmpEnabled = _tmp != 0
          val _tmpPreventRecursion: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfPreventRecursion).toInt()
          _tmpPreventRecursion = _tmp_1 != 0
          val _tmpIsIpConstraint: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsIpConstraint).toInt()
          _tmpIsIpConstraint = _tmp_2 != 0
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpOperatorId: String?
          if (_stmt.isNull(_columnIndexOfOperatorId)) {
            _tmpOperatorId = null
          } else {
            _tmpOperatorId = _stmt.getText(_columnIndexOfOperatorId)
          }
          _item = LoreEntryEntity(_tmpId,_tmpTitle,_tmpKeywords,_tmpContent,_tmpPosition,_tmpPriority,_tmpEnabled,_tmpPreventRecursion,_tmpIsIpConstraint,_tmpCreatedAt,_tmpOperatorId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeForScope(operatorId: String?): Flow<List<LoreEntryEntity>> {
    val _sql: String = """
        |
        |        SELECT * FROM lore_entry
        |        WHERE (? IS NULL AND operatorId IS NULL)
        |           OR (? IS NOT NULL AND operatorId = ?)
        |        ORDER BY priority DESC, createdAt ASC, rowid ASC
        |        
        """.trimMargin()
    return createFlow(__db, false, arrayOf("lore_entry")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        if (operatorId == null) {
          _stmt.bindNull(1)
        } else {
          _stmt.bindText(1, operatorId)
        }
        if (operatorId == null) {
          _stmt.bindNull(2)
        } else {
          _stmt.bindText(2, operatorId)
        }
        if (operatorId == null) {
          _stmt.bindNull(3)
        } else {
          _stmt.bindText(3, operatorId)
        }
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfKeywords: Int = getColumnIndexOrThrow(_stmt, "keywords")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
        val _columnIndexOfPriority: Int = getColumnIndexOrThrow(_stmt, "priority")
        val _columnIndexOfEnabled: Int = getColumnIndexOrThrow(_stmt, "enabled")
        val _columnIndexOfPreventRecursion: Int = getColumnIndexOrThrow(_stmt,
            "preventRecursion")
        val _columnIndexOfIsIpConstraint: Int = getColumnIndexOrThrow(_stmt, "isIpConstraint")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfOperatorId: Int = getColumnIndexOrThrow(_stmt, "operatorId")
        val _result: MutableList<LoreEntryEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: LoreEntryEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpKeywords: String
          _tmpKeywords = _stmt.getText(_columnIndexOfKeywords)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpPosition: String
          _tmpPosition = _stmt.getText(_columnIndexOfPosition)
          val _tmpPriority: Int
          _tmpPriority = _stmt.getLong(_columnIndexOfPriority).toInt()
          val _tmpEnabled: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfEnabled).toInt()
          _tmpEnabled = _tmp != 0
          val _tmpPreventRecursion: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfPreventRecursion).toInt()
          _tmpPreventRecursion = _tmp_1 != 0
          val _tmpIsIpConstraint: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsIpConstraint).toInt()
          _tmpIsIpConstraint = _tmp_2 != 0
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpOperatorId: String?
          if (_stmt.isNull(_columnIndexOfOperatorId)) {
            _tmpOperatorId = null
          } else {
            _tmpOperatorId = _stmt.getText(_columnIndexOfOperatorId)
          }
          _item = LoreEntryEntity(_tmpId,_tmpTitle,_tmpKeywords,_tmpContent,_tmpPosition,_tmpPriority,_tmpEnabled,_tmpPreventRecursion,_tmpIsIpConstraint,_tmpCreatedAt,_tmpOperatorId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun byId(id: String): LoreEntryEntity? {
    val _sql: String = "SELECT * FROM lore_entry WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfKeywords: Int = getColumnIndexOrThrow(_stmt, "keywords")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
        val _columnIndexOfPriority: Int = getColumnIndexOrThrow(_stmt, "priority")
        val _columnIndexOfEnabled: Int = getColumnIndexOrThrow(_stmt, "enabled")
        val _columnIndexOfPreventRecursion: Int = getColumnIndexOrThrow(_stmt,
            "preventRecursion")
        val _columnIndexOfIsIpConstraint: Int = getColumnIndexOrThrow(_stmt, "isIpConstraint")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfOperatorId: Int = getColumnIndexOrThrow(_stmt, "operatorId")
        val _result: LoreEntryEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpKeywords: String
          _tmpKeywords = _stmt.getText(_columnIndexOfKeywords)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpPosition: String
          _tmpPosition = _stmt.getText(_columnIndexOfPosition)
          val _tmpPriority: Int
          _tmpPriority = _stmt.getLong(_columnIndexOfPriority).toInt()
          val _tmpEnabled: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfEnabled).toInt()
          _tmpEnabled = _tmp != 0
          val _tmpPreventRecursion: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfPreventRecursion).toInt()
          _tmpPreventRecursion = _tmp_1 != 0
          val _tmpIsIpConstraint: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsIpConstraint).toInt()
          _tmpIsIpConstraint = _tmp_2 != 0
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpOperatorId: String?
          if (_stmt.isNull(_columnIndexOfOperatorId)) {
            _tmpOperatorId = null
          } else {
            _tmpOperatorId = _stmt.getText(_columnIndexOfOperatorId)
          }
          _result =
              LoreEntryEntity(_tmpId,_tmpTitle,_tmpKeywords,_tmpContent,_tmpPosition,_tmpPriority,_tmpEnabled,_tmpPreventRecursion,_tmpIsIpConstraint,_tmpCreatedAt,_tmpOperatorId)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun delete(id: String): Unit = performSuspending(__db, false, true) {
      _connection ->
    val _sql: String = "DELETE FROM lore_entry WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    }
  }

  public override suspend fun deleteByOperator(operatorId: String): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM lore_entry WHERE operatorId = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, operatorId)
      _stmt.step()
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
