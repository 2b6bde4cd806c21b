/*
 * Reads and writes MemoryEntity rows of the memory table, scoped by characterId and memoryType.
 * One insert adapter using INSERT OR REPLACE serves both insert and insertAll, and treats id 0 as
 * a request for a new id. Reads return lists built row by row, observe one type through a Flow, or
 * return a single aggregate; writes run on a write connection inside a transaction.
 * latestTimestamp, countSince and trimTo work on one character and type at a time: they find the
 * latest time, count rows after a given time, and prune all but the newest rows.
 */
package cn.norberio.perch.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Room implementation of [MemoryDao] on the `memory` table, whose type column is `memoryType`.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class MemoryDao_Impl(
  __db: RoomDatabase,
) : MemoryDao {
  /**
   * Database that every statement and flow in this class runs against.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and shared by insert and insertAll.
   */
  private val __insertAdapterOfMemoryEntity: EntityInsertAdapter<MemoryEntity>
  init {
    this.__db = __db
    // id is AUTOINCREMENT: nullif turns the default id 0 into NULL, so SQLite assigns a new id
    // instead of every new memory replacing row 0.
    this.__insertAdapterOfMemoryEntity = object : EntityInsertAdapter<MemoryEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `memory` (`id`,`characterId`,`memoryType`,`content`,`weight`,`timestamp`) VALUES (nullif(?, 0),?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: MemoryEntity) {
        // An id of 0 is bound as is and becomes NULL in the SQL; a nonzero id that already exists
        // makes OR REPLACE overwrite that row.
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.characterId)
        statement.bindText(3, entity.memoryType)
        statement.bindText(4, entity.content)
        // weight is an Int stored as a 64-bit integer and narrowed back with toInt on read.
        statement.bindLong(5, entity.weight.toLong())
        statement.bindLong(6, entity.timestamp)
      }
    }
  }

  /**
   * Returns the rowid SQLite gave the row: the new id when 0 was passed, or the passed id
   * otherwise.
   */
  public override suspend fun insert(entity: MemoryEntity): Long = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfMemoryEntity.insertAndReturnId(_connection, entity)
  }

  /**
   * Every item goes through the same statement inside one transaction, so a failing item leaves
   * none of the batch written.
   */
  public override suspend fun insertAll(items: List<MemoryEntity>): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfMemoryEntity.insert(_connection, items)
  }

  public override suspend fun listByType(characterId: String, type: String, limit: Int): List<MemoryEntity> {
    // Newest first; with limit 3 and five rows, only the three latest come back, and a negative
    // limit means no cap in SQLite.
    val _sql: String = "SELECT * FROM memory WHERE characterId = ? AND memoryType = ? ORDER BY timestamp DESC LIMIT ?"
    // Read-only connection without a transaction; the statement is closed in finally even if a
    // column lookup throws.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, characterId)
        _argIndex = 2
        _stmt.bindText(_argIndex, type)
        _argIndex = 3
        // limit fills the third placeholder, after characterId and type.
        _stmt.bindLong(_argIndex, limit.toLong())
        // Column positions are looked up by name, so the column order of SELECT * does not matter.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCharacterId: Int = getColumnIndexOrThrow(_stmt, "characterId")
        val _columnIndexOfMemoryType: Int = getColumnIndexOrThrow(_stmt, "memoryType")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfWeight: Int = getColumnIndexOrThrow(_stmt, "weight")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _result: MutableList<MemoryEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MemoryEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpCharacterId: String
          _tmpCharacterId = _stmt.getText(_columnIndexOfCharacterId)
          val _tmpMemoryType: String
          _tmpMemoryType = _stmt.getText(_columnIndexOfMemoryType)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpWeight: Int
          _tmpWeight = _stmt.getLong(_columnIndexOfWeight).toInt()
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          // Positional arguments in MemoryEntity's constructor order: id, characterId, memoryType,
          // content, weight, timestamp.
          _item = MemoryEntity(_tmpId,_tmpCharacterId,_tmpMemoryType,_tmpContent,_tmpWeight,_tmpTimestamp)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeByType(characterId: String, type: String): Flow<List<MemoryEntity>> {
    val _sql: String = "SELECT * FROM memory WHERE characterId = ? AND memoryType = ? ORDER BY timestamp DESC"
    // Runs the query again each time the memory table changes, for any character, and emits the
    // whole list again; there is no LIMIT here.
    return createFlow(__db, false, arrayOf("memory")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, characterId)
        _argIndex = 2
        // type fills the second placeholder and is matched against the memoryType column.
        _stmt.bindText(_argIndex, type)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCharacterId: Int = getColumnIndexOrThrow(_stmt, "characterId")
        val _columnIndexOfMemoryType: Int = getColumnIndexOrThrow(_stmt, "memoryType")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfWeight: Int = getColumnIndexOrThrow(_stmt, "weight")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _result: MutableList<MemoryEntity> = mutableListOf()
        // A type with no rows emits an empty list.
        while (_stmt.step()) {
          val _item: MemoryEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpCharacterId: String
          _tmpCharacterId = _stmt.getText(_columnIndexOfCharacterId)
          val _tmpMemoryType: String
          _tmpMemoryType = _stmt.getText(_columnIndexOfMemoryType)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpWeight: Int
          _tmpWeight = _stmt.getLong(_columnIndexOfWeight).toInt()
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          _item = MemoryEntity(_tmpId,_tmpCharacterId,_tmpMemoryType,_tmpContent,_tmpWeight,_tmpTimestamp)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun countByType(characterId: String, type: String): Int {
    // COUNT(*) yields one row even when nothing matches, so the result is 0 then.
    val _sql: String = "SELECT COUNT(*) FROM memory WHERE characterId = ? AND memoryType = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, characterId)
        _argIndex = 2
        _stmt.bindText(_argIndex, type)
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteByCharacter(characterId: String): Unit {
    val _sql: String = "DELETE FROM memory WHERE characterId = ?"
    // Removes the character's memories of every type in one statement.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, characterId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun listAll(characterId: String): List<MemoryEntity> {
    // Oldest first and across all types, unlike the newest-first typed queries.
    val _sql: String = "SELECT * FROM memory WHERE characterId = ? ORDER BY timestamp ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, characterId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCharacterId: Int = getColumnIndexOrThrow(_stmt, "characterId")
        val _columnIndexOfMemoryType: Int = getColumnIndexOrThrow(_stmt, "memoryType")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfWeight: Int = getColumnIndexOrThrow(_stmt, "weight")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _result: MutableList<MemoryEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MemoryEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpCharacterId: String
          _tmpCharacterId = _stmt.getText(_columnIndexOfCharacterId)
          val _tmpMemoryType: String
          _tmpMemoryType = _stmt.getText(_columnIndexOfMemoryType)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpWeight: Int
          _tmpWeight = _stmt.getLong(_columnIndexOfWeight).toInt()
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          _item = MemoryEntity(_tmpId,_tmpCharacterId,_tmpMemoryType,_tmpContent,_tmpWeight,_tmpTimestamp)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun allOnce(): List<MemoryEntity> {
    // No WHERE or ORDER BY: rows of all characters come back in whatever order SQLite reads them.
    val _sql: String = "SELECT * FROM memory"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCharacterId: Int = getColumnIndexOrThrow(_stmt, "characterId")
        val _columnIndexOfMemoryType: Int = getColumnIndexOrThrow(_stmt, "memoryType")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfWeight: Int = getColumnIndexOrThrow(_stmt, "weight")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _result: MutableList<MemoryEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MemoryEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpCharacterId: String
          _tmpCharacterId = _stmt.getText(_columnIndexOfCharacterId)
          val _tmpMemoryType: String
          _tmpMemoryType = _stmt.getText(_columnIndexOfMemoryType)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpWeight: Int
          _tmpWeight = _stmt.getLong(_columnIndexOfWeight).toInt()
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          _item = MemoryEntity(_tmpId,_tmpCharacterId,_tmpMemoryType,_tmpContent,_tmpWeight,_tmpTimestamp)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteById(id: Long): Unit {
    val _sql: String = "DELETE FROM memory WHERE id = ?"
    // A missing id deletes nothing and does not throw.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun updateContent(id: Long, content: String): Unit {
    // Rewrites only content; weight, type and timestamp stay, so the row keeps its place in
    // timestamp order.
    val _sql: String = "UPDATE memory SET content = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, content)
        _argIndex = 2
        // Placeholder order follows the SQL: content at the first, id at the second.
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun latestTimestamp(characterId: String, type: String): Long {
    // COALESCE turns the NULL from MAX over no rows into 0, so a character with no memories of
    // this type reports 0.
    val _sql: String = "SELECT COALESCE(MAX(timestamp), 0) FROM memory WHERE characterId = ? AND memoryType = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, characterId)
        _argIndex = 2
        _stmt.bindText(_argIndex, type)
        val _result: Long
        if (_stmt.step()) {
          val _tmp: Long
          // The timestamp is read as a Long, so no narrowing is needed here.
          _tmp = _stmt.getLong(0)
          _result = _tmp
        } else {
          _result = 0L
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun countSince(characterId: String, type: String, since: Long): Int {
    // Counts only rows strictly later than since: with timestamps 100, 200 and 300, since = 200
    // counts 1. A since of 0 counts every row with a positive timestamp.
    val _sql: String = "SELECT COUNT(*) FROM memory WHERE characterId = ? AND memoryType = ? AND timestamp > ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, characterId)
        _argIndex = 2
        _stmt.bindText(_argIndex, type)
        _argIndex = 3
        _stmt.bindLong(_argIndex, since)
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * characterId and type are bound twice, once for the outer DELETE and once for the sub-select
   * that picks the rows to keep.
   */
  public override suspend fun trimTo(characterId: String, type: String, keep: Int): Unit {
    // Keeps the newest keep rows, with id DESC breaking ties between equal timestamps, and deletes
    // the rest of that character and type; with seven rows and keep = 5, the two oldest go.
    val _sql: String = "DELETE FROM memory WHERE characterId = ? AND memoryType = ? AND id NOT IN (SELECT id FROM memory WHERE characterId = ? AND memoryType = ? ORDER BY timestamp DESC, id DESC LIMIT ?)"
    // A single statement both chooses the rows to keep and deletes the others, inside a write
    // transaction.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, characterId)
        _argIndex = 2
        _stmt.bindText(_argIndex, type)
        _argIndex = 3
        _stmt.bindText(_argIndex, characterId)
        _argIndex = 4
        _stmt.bindText(_argIndex, type)
        _argIndex = 5
        // keep = 0 makes the sub-select empty and deletes every row of the type; a negative keep
        // means no limit in SQLite and deletes nothing.
        _stmt.bindLong(_argIndex, keep.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * No type converters are required, because every column binds as text or integer.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
