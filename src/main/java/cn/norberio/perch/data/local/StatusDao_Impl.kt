/*
 * Implements StatusDao on the character_status table with SQL statements run on a RoomDatabase
 * connection. Writes share one INSERT OR REPLACE adapter built in init. Reads prepare a SELECT,
 * bind the character id, look up column positions by name and map each row into a StatusEntity.
 * The suspend methods run their block through performSuspending, while observe wraps the same read
 * in a Flow that re-queries when the table changes. Each prepared statement is closed in a finally
 * block, so it is released even when binding or reading throws.
 */
package cn.norberio.perch.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class StatusDao_Impl(
  __db: RoomDatabase,
) : StatusDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfStatusEntity: EntityInsertAdapter<StatusEntity>
  init {
    this.__db = __db
    // Built once and reused by upsert: the adapter supplies the insert text and binds one entity
    // on each call.
    this.__insertAdapterOfStatusEntity = object : EntityInsertAdapter<StatusEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `character_status` (`characterId`,`mood`,`status`,`trust`) VALUES (?,?,?,?)"

      // Placeholders are 1-based and follow the column list above: characterId, mood, status,
      // trust. trust is bound as a Long because SQLite binds integers as 64-bit.
      protected override fun bind(statement: SQLiteStatement, entity: StatusEntity) {
        statement.bindText(1, entity.characterId)
        statement.bindText(2, entity.mood)
        statement.bindText(3, entity.status)
        statement.bindLong(4, entity.trust.toLong())
      }
    }
  }

  /**
   * characterId is the primary key, so OR REPLACE removes any existing row for that character
   * before it inserts. Two upserts for "a" therefore leave one row holding the second call's mood,
   * status and trust.
   */
  public override suspend fun upsert(entity: StatusEntity): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfStatusEntity.insert(_connection, entity)
  }

  public override fun observe(characterId: String): Flow<StatusEntity?> {
    val _sql: String = "SELECT * FROM character_status WHERE characterId = ?"
    // The array names the table to watch. Any write to character_status re-runs this block and
    // emits its result, which is null once the character's row is gone.
    return createFlow(__db, false, arrayOf("character_status"), { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, characterId)
        // SELECT * decides the column order, so positions are looked up by name. A missing column
        // throws instead of reading the wrong field.
        val _columnIndexOfCharacterId: Int = getColumnIndexOrThrow(_stmt, "characterId")
        val _columnIndexOfMood: Int = getColumnIndexOrThrow(_stmt, "mood")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfTrust: Int = getColumnIndexOrThrow(_stmt, "trust")
        val _result: StatusEntity?
        if (_stmt.step()) {
          val _tmpCharacterId: String
          _tmpCharacterId = _stmt.getText(_columnIndexOfCharacterId)
          val _tmpMood: String
          _tmpMood = _stmt.getText(_columnIndexOfMood)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpTrust: Int
          // trust is read as a 64-bit integer and narrowed to Int with toInt.
          _tmpTrust = _stmt.getLong(_columnIndexOfTrust).toInt()
          _result = StatusEntity(_tmpCharacterId,_tmpMood,_tmpStatus,_tmpTrust)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    })
  }

  public override suspend fun get(characterId: String): StatusEntity? {
    val _sql: String = "SELECT * FROM character_status WHERE characterId = ?"
    // Uses the same mapping as observe but reads once, as a read-only query. An unknown id returns
    // null.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, characterId)
        val _columnIndexOfCharacterId: Int = getColumnIndexOrThrow(_stmt, "characterId")
        val _columnIndexOfMood: Int = getColumnIndexOrThrow(_stmt, "mood")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfTrust: Int = getColumnIndexOrThrow(_stmt, "trust")
        val _result: StatusEntity?
        if (_stmt.step()) {
          val _tmpCharacterId: String
          _tmpCharacterId = _stmt.getText(_columnIndexOfCharacterId)
          val _tmpMood: String
          _tmpMood = _stmt.getText(_columnIndexOfMood)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpTrust: Int
          _tmpTrust = _stmt.getLong(_columnIndexOfTrust).toInt()
          _result = StatusEntity(_tmpCharacterId,_tmpMood,_tmpStatus,_tmpTrust)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun allOnce(): List<StatusEntity> {
    val _sql: String = "SELECT * FROM character_status"
    // Reads every row into a new list, so an empty table gives an empty list. The query has no
    // ORDER BY, so rows come back in whatever order SQLite returns them.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfCharacterId: Int = getColumnIndexOrThrow(_stmt, "characterId")
        val _columnIndexOfMood: Int = getColumnIndexOrThrow(_stmt, "mood")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfTrust: Int = getColumnIndexOrThrow(_stmt, "trust")
        val _result: MutableList<StatusEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: StatusEntity
          val _tmpCharacterId: String
          _tmpCharacterId = _stmt.getText(_columnIndexOfCharacterId)
          val _tmpMood: String
          _tmpMood = _stmt.getText(_columnIndexOfMood)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpTrust: Int
          _tmpTrust = _stmt.getLong(_columnIndexOfTrust).toInt()
          _item = StatusEntity(_tmpCharacterId,_tmpMood,_tmpStatus,_tmpTrust)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deleting an id that has no row changes nothing and raises no error.
   */
  public override suspend fun delete(characterId: String): Unit = performSuspending(__db, false,
      true) { _connection ->
    val _sql: String = "DELETE FROM character_status WHERE characterId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, characterId)
      // A DELETE produces no result rows, so one step() runs it to completion.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    /**
     * Every column maps directly to text or an integer, so no type converter is required.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
