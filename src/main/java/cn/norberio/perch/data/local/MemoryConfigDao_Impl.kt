/*
 * Implements MemoryConfigDao against a RoomDatabase using hand-bound SQLite statements. Writes go
 * through one insert adapter built in init, whose six placeholders are bound in the table's column
 * order. Reads prepare a SELECT, resolve each column by name and map one row, or every row, into a
 * MemoryConfigEntity. Each prepared statement is closed in a finally block, so a failed bind or
 * column lookup does not leak it. One-shot calls run through performSuspending, while observe
 * wraps its query in a flow tied to the memory_config table.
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

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
class MemoryConfigDao_Impl(
  __db: RoomDatabase,
) : MemoryConfigDao {
  private val __db: RoomDatabase

  /**
   * Built once and reused by upsert; it holds the INSERT OR REPLACE text and the rule for filling
   * its placeholders from an entity's fields.
   */
  private val __insertAdapterOfMemoryConfigEntity: EntityInsertAdapter<MemoryConfigEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfMemoryConfigEntity = object : EntityInsertAdapter<MemoryConfigEntity>() {
      // OR REPLACE makes a clash on the characterId key delete the old row and insert the new one,
      // so every column takes the new entity's value rather than being merged.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `memory_config` (`characterId`,`shortTermTriggerRounds`,`shortTermMaxCount`,`midTermMaxCount`,`longTermMaxCount`,`historyCutoff`) VALUES (?,?,?,?,?,?)"

      // Placeholder indexes start at 1 and must follow the column list in the query text; the four
      // Int counts are widened to Long for SQLite's integer binding, while historyCutoff is
      // already a Long.
      protected override fun bind(statement: SQLiteStatement, entity: MemoryConfigEntity) {
        statement.bindText(1, entity.characterId)
        statement.bindLong(2, entity.shortTermTriggerRounds.toLong())
        statement.bindLong(3, entity.shortTermMaxCount.toLong())
        statement.bindLong(4, entity.midTermMaxCount.toLong())
        statement.bindLong(5, entity.longTermMaxCount.toLong())
        statement.bindLong(6, entity.historyCutoff)
      }
    }
  }

  /**
   * Runs on a writable connection (read-only false) inside a transaction (true), so the replace
   * happens as one unit.
   */
  override suspend fun upsert(entity: MemoryConfigEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfMemoryConfigEntity.insert(_connection, entity)
  }

  override fun observe(characterId: String): Flow<MemoryConfigEntity?> {
    val _sql: String = "SELECT * FROM memory_config WHERE characterId = ?"
    // The block reruns whenever memory_config is marked changed, so a change to any row in the
    // table, even another character's, makes collectors get a fresh lookup.
    return createFlow(__db, false, arrayOf("memory_config")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, characterId)
        // Column positions are looked up by name rather than assumed, and a missing column throws
        // before any row is read.
        val _columnIndexOfCharacterId: Int = getColumnIndexOrThrow(_stmt, "characterId")
        val _columnIndexOfShortTermTriggerRounds: Int = getColumnIndexOrThrow(_stmt, "shortTermTriggerRounds")
        val _columnIndexOfShortTermMaxCount: Int = getColumnIndexOrThrow(_stmt, "shortTermMaxCount")
        val _columnIndexOfMidTermMaxCount: Int = getColumnIndexOrThrow(_stmt, "midTermMaxCount")
        val _columnIndexOfLongTermMaxCount: Int = getColumnIndexOrThrow(_stmt, "longTermMaxCount")
        val _columnIndexOfHistoryCutoff: Int = getColumnIndexOrThrow(_stmt, "historyCutoff")
        // Only the first row is read; characterId is the primary key, so at most one row can
        // match, and no match yields null.
        val _result: MemoryConfigEntity?
        if (_stmt.step()) {
          val _tmpCharacterId: String
          _tmpCharacterId = _stmt.getText(_columnIndexOfCharacterId)
          val _tmpShortTermTriggerRounds: Int
          // toInt keeps only the low 32 bits, so a stored value beyond Int range comes back
          // changed; for example 4294967306 reads as 10.
          _tmpShortTermTriggerRounds = _stmt.getLong(_columnIndexOfShortTermTriggerRounds).toInt()
          val _tmpShortTermMaxCount: Int
          _tmpShortTermMaxCount = _stmt.getLong(_columnIndexOfShortTermMaxCount).toInt()
          val _tmpMidTermMaxCount: Int
          _tmpMidTermMaxCount = _stmt.getLong(_columnIndexOfMidTermMaxCount).toInt()
          val _tmpLongTermMaxCount: Int
          _tmpLongTermMaxCount = _stmt.getLong(_columnIndexOfLongTermMaxCount).toInt()
          val _tmpHistoryCutoff: Long
          _tmpHistoryCutoff = _stmt.getLong(_columnIndexOfHistoryCutoff)
          _result = MemoryConfigEntity(_tmpCharacterId,_tmpShortTermTriggerRounds,_tmpShortTermMaxCount,_tmpMidTermMaxCount,_tmpLongTermMaxCount,_tmpHistoryCutoff)
        } else {
          _result = null
        }
        _result
      } finally {
        // Runs even when binding or mapping throws.
        _stmt.close()
      }
    }
  }

  override suspend fun get(characterId: String): MemoryConfigEntity? {
    val _sql: String = "SELECT * FROM memory_config WHERE characterId = ?"
    // Read-only and outside a transaction; it maps the row the same way as observe but answers
    // once.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, characterId)
        val _columnIndexOfCharacterId: Int = getColumnIndexOrThrow(_stmt, "characterId")
        val _columnIndexOfShortTermTriggerRounds: Int = getColumnIndexOrThrow(_stmt, "shortTermTriggerRounds")
        val _columnIndexOfShortTermMaxCount: Int = getColumnIndexOrThrow(_stmt, "shortTermMaxCount")
        val _columnIndexOfMidTermMaxCount: Int = getColumnIndexOrThrow(_stmt, "midTermMaxCount")
        val _columnIndexOfLongTermMaxCount: Int = getColumnIndexOrThrow(_stmt, "longTermMaxCount")
        val _columnIndexOfHistoryCutoff: Int = getColumnIndexOrThrow(_stmt, "historyCutoff")
        val _result: MemoryConfigEntity?
        if (_stmt.step()) {
          val _tmpCharacterId: String
          _tmpCharacterId = _stmt.getText(_columnIndexOfCharacterId)
          val _tmpShortTermTriggerRounds: Int
          _tmpShortTermTriggerRounds = _stmt.getLong(_columnIndexOfShortTermTriggerRounds).toInt()
          val _tmpShortTermMaxCount: Int
          _tmpShortTermMaxCount = _stmt.getLong(_columnIndexOfShortTermMaxCount).toInt()
          val _tmpMidTermMaxCount: Int
          _tmpMidTermMaxCount = _stmt.getLong(_columnIndexOfMidTermMaxCount).toInt()
          val _tmpLongTermMaxCount: Int
          _tmpLongTermMaxCount = _stmt.getLong(_columnIndexOfLongTermMaxCount).toInt()
          val _tmpHistoryCutoff: Long
          _tmpHistoryCutoff = _stmt.getLong(_columnIndexOfHistoryCutoff)
          _result = MemoryConfigEntity(_tmpCharacterId,_tmpShortTermTriggerRounds,_tmpShortTermMaxCount,_tmpMidTermMaxCount,_tmpLongTermMaxCount,_tmpHistoryCutoff)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every config row with no ORDER BY, so the order is whatever SQLite yields; an empty
   * table gives an empty list.
   */
  override suspend fun allOnce(): List<MemoryConfigEntity> {
    val _sql: String = "SELECT * FROM memory_config"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfCharacterId: Int = getColumnIndexOrThrow(_stmt, "characterId")
        val _columnIndexOfShortTermTriggerRounds: Int = getColumnIndexOrThrow(_stmt, "shortTermTriggerRounds")
        val _columnIndexOfShortTermMaxCount: Int = getColumnIndexOrThrow(_stmt, "shortTermMaxCount")
        val _columnIndexOfMidTermMaxCount: Int = getColumnIndexOrThrow(_stmt, "midTermMaxCount")
        val _columnIndexOfLongTermMaxCount: Int = getColumnIndexOrThrow(_stmt, "longTermMaxCount")
        val _columnIndexOfHistoryCutoff: Int = getColumnIndexOrThrow(_stmt, "historyCutoff")
        val _result: MutableList<MemoryConfigEntity> = mutableListOf()
        // Each step() call advances one row and returns false once the rows run out.
        while (_stmt.step()) {
          val _item: MemoryConfigEntity
          val _tmpCharacterId: String
          _tmpCharacterId = _stmt.getText(_columnIndexOfCharacterId)
          val _tmpShortTermTriggerRounds: Int
          _tmpShortTermTriggerRounds = _stmt.getLong(_columnIndexOfShortTermTriggerRounds).toInt()
          val _tmpShortTermMaxCount: Int
          _tmpShortTermMaxCount = _stmt.getLong(_columnIndexOfShortTermMaxCount).toInt()
          val _tmpMidTermMaxCount: Int
          _tmpMidTermMaxCount = _stmt.getLong(_columnIndexOfMidTermMaxCount).toInt()
          val _tmpLongTermMaxCount: Int
          _tmpLongTermMaxCount = _stmt.getLong(_columnIndexOfLongTermMaxCount).toInt()
          val _tmpHistoryCutoff: Long
          _tmpHistoryCutoff = _stmt.getLong(_columnIndexOfHistoryCutoff)
          _item = MemoryConfigEntity(_tmpCharacterId,_tmpShortTermTriggerRounds,_tmpShortTermMaxCount,_tmpMidTermMaxCount,_tmpLongTermMaxCount,_tmpHistoryCutoff)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  override suspend fun delete(characterId: String) {
    val _sql: String = "DELETE FROM memory_config WHERE characterId = ?"
    // Writable and in a transaction; deleting a characterId that has no row changes nothing and
    // raises no error.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, characterId)
        // A single step executes the DELETE; it returns no rows, so its result is ignored.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Empty because every field binds directly as text or integer, so no type converter is needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
