/*
 * Maps CustomOperatorPortraitEntity objects to rows of custom_operator_portrait. A top-level
 * insert adapter writes whole rows with INSERT OR REPLACE, and upsert sends each entity through
 * it. The list queries and observeByCharacter read every matching row into a list, byId and
 * maxOrder read at most one, and the delete and update methods step a single statement; each
 * prepared statement is closed in finally. reorder is the one method that runs the interface's own
 * code, wrapped in a single transaction.
 */
package cn.norberio.perch.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Insert adapter that upserts rows into the custom_operator_portrait table.
 */
public class CustomOperatorPortraitInsertAdapter internal constructor() :
    EntityInsertAdapter<CustomOperatorPortraitEntity>() {
  /**
   * With OR REPLACE, a row whose id already exists takes the old row's place wholesale, which is
   * how upsert overwrites.
   */
  protected override fun createQuery(): String =
      "INSERT OR REPLACE INTO `custom_operator_portrait` (`id`,`characterId`,`label`,`path`,`description`,`createdAt`,`sortOrder`) VALUES (?,?,?,?,?,?,?)"

  /**
   * Binds the seven columns in the order the query names them; none of them is nullable here.
   */
  protected override fun bind(statement: SQLiteStatement, entity: CustomOperatorPortraitEntity) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.characterId)
    statement.bindText(3, entity.label)
    statement.bindText(4, entity.path)
    statement.bindText(5, entity.description)
    statement.bindLong(6, entity.createdAt)
    // sortOrder is an Int in the entity and is stored as a 64-bit integer; readers narrow it back
    // with toInt.
    statement.bindLong(7, entity.sortOrder.toLong())
  }
}

/**
 * Room implementation of [CustomOperatorPortraitDao] on the `custom_operator_portrait` table.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class CustomOperatorPortraitDao_Impl(
  __db: RoomDatabase,
) : CustomOperatorPortraitDao {
  /**
   * Database that all statements and flows here run against.
   */
  private val __db: RoomDatabase

  /**
   * Set once in init; upsert is its only user.
   */
  private val __insertAdapterOfCustomOperatorPortraitEntity:
      EntityInsertAdapter<CustomOperatorPortraitEntity>
  init {
    this.__db = __db
    // One adapter instance serves every upsert call.
    this.__insertAdapterOfCustomOperatorPortraitEntity = CustomOperatorPortraitInsertAdapter()
  }

  /**
   * Write connection inside a transaction; the adapter prepares and binds the INSERT OR REPLACE
   * for this one entity.
   */
  public override suspend fun upsert(entity: CustomOperatorPortraitEntity): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCustomOperatorPortraitEntity.insert(_connection, entity)
  }

  public override fun observeByCharacter(characterId: String): Flow<List<CustomOperatorPortraitEntity>> {
    val _sql: String = "SELECT * FROM custom_operator_portrait WHERE characterId = ? ORDER BY sortOrder ASC, createdAt ASC"
    // createFlow runs the block again whenever custom_operator_portrait is written and emits a
    // fresh list; false means the read is not wrapped in a transaction.
    return createFlow(__db, false, arrayOf("custom_operator_portrait")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The operator id fills the single WHERE placeholder before columns are looked up.
        _stmt.bindText(_argIndex, characterId)
        // Column indices are resolved by name on each run; a missing column throws instead of
        // reading the wrong field.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCharacterId: Int = getColumnIndexOrThrow(_stmt, "characterId")
        val _columnIndexOfLabel: Int = getColumnIndexOrThrow(_stmt, "label")
        val _columnIndexOfPath: Int = getColumnIndexOrThrow(_stmt, "path")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sortOrder")
        // Filled in cursor order, so the list keeps the sortOrder, createdAt sequence from the
        // ORDER BY.
        val _result: MutableList<CustomOperatorPortraitEntity> = mutableListOf()
        // Each step yields one row; an operator with no portraits gives an empty list, not null.
        while (_stmt.step()) {
          val _item: CustomOperatorPortraitEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpCharacterId: String
          _tmpCharacterId = _stmt.getText(_columnIndexOfCharacterId)
          val _tmpLabel: String
          _tmpLabel = _stmt.getText(_columnIndexOfLabel)
          val _tmpPath: String
          _tmpPath = _stmt.getText(_columnIndexOfPath)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpSortOrder: Int
          // Narrows back the Long written by the insert adapter.
          _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt()
          _item = CustomOperatorPortraitEntity(_tmpId,_tmpCharacterId,_tmpLabel,_tmpPath,_tmpDescription,_tmpCreatedAt,_tmpSortOrder)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun listByCharacter(characterId: String): List<CustomOperatorPortraitEntity> {
    val _sql: String = "SELECT * FROM custom_operator_portrait WHERE characterId = ? ORDER BY sortOrder ASC, createdAt ASC"
    // Same query as observeByCharacter, but read once on a read-only connection without
    // subscribing to changes.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, characterId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCharacterId: Int = getColumnIndexOrThrow(_stmt, "characterId")
        val _columnIndexOfLabel: Int = getColumnIndexOrThrow(_stmt, "label")
        val _columnIndexOfPath: Int = getColumnIndexOrThrow(_stmt, "path")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sortOrder")
        val _result: MutableList<CustomOperatorPortraitEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CustomOperatorPortraitEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpCharacterId: String
          _tmpCharacterId = _stmt.getText(_columnIndexOfCharacterId)
          val _tmpLabel: String
          _tmpLabel = _stmt.getText(_columnIndexOfLabel)
          val _tmpPath: String
          _tmpPath = _stmt.getText(_columnIndexOfPath)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpSortOrder: Int
          _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt()
          _item = CustomOperatorPortraitEntity(_tmpId,_tmpCharacterId,_tmpLabel,_tmpPath,_tmpDescription,_tmpCreatedAt,_tmpSortOrder)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun allOnce(): List<CustomOperatorPortraitEntity> {
    // No WHERE clause: returns the portraits of all operators, ordered by operator first so that
    // each operator's portraits sit together.
    val _sql: String = "SELECT * FROM custom_operator_portrait ORDER BY characterId ASC, sortOrder ASC, createdAt ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCharacterId: Int = getColumnIndexOrThrow(_stmt, "characterId")
        val _columnIndexOfLabel: Int = getColumnIndexOrThrow(_stmt, "label")
        val _columnIndexOfPath: Int = getColumnIndexOrThrow(_stmt, "path")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sortOrder")
        val _result: MutableList<CustomOperatorPortraitEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CustomOperatorPortraitEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpCharacterId: String
          _tmpCharacterId = _stmt.getText(_columnIndexOfCharacterId)
          val _tmpLabel: String
          _tmpLabel = _stmt.getText(_columnIndexOfLabel)
          val _tmpPath: String
          _tmpPath = _stmt.getText(_columnIndexOfPath)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpSortOrder: Int
          _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt()
          _item = CustomOperatorPortraitEntity(_tmpId,_tmpCharacterId,_tmpLabel,_tmpPath,_tmpDescription,_tmpCreatedAt,_tmpSortOrder)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun byId(id: String): CustomOperatorPortraitEntity? {
    val _sql: String = "SELECT * FROM custom_operator_portrait WHERE id = ?"
    // A missing id gives null; otherwise the first row that step returns is used.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCharacterId: Int = getColumnIndexOrThrow(_stmt, "characterId")
        val _columnIndexOfLabel: Int = getColumnIndexOrThrow(_stmt, "label")
        val _columnIndexOfPath: Int = getColumnIndexOrThrow(_stmt, "path")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sortOrder")
        val _result: CustomOperatorPortraitEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpCharacterId: String
          _tmpCharacterId = _stmt.getText(_columnIndexOfCharacterId)
          val _tmpLabel: String
          _tmpLabel = _stmt.getText(_columnIndexOfLabel)
          val _tmpPath: String
          _tmpPath = _stmt.getText(_columnIndexOfPath)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpSortOrder: Int
          _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt()
          // Positional arguments in the constructor order of CustomOperatorPortraitEntity: id,
          // characterId, label, path, description, createdAt, sortOrder.
          _result = CustomOperatorPortraitEntity(_tmpId,_tmpCharacterId,_tmpLabel,_tmpPath,_tmpDescription,_tmpCreatedAt,_tmpSortOrder)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /** An operator without portraits gives -1, so the first new one gets sortOrder 0. */
  public override suspend fun maxOrder(characterId: String): Int {
    // COALESCE makes the aggregate return -1 rather than NULL when the operator has no rows, so
    // getLong never reads a NULL.
    val _sql: String = "SELECT COALESCE(MAX(sortOrder), -1) FROM custom_operator_portrait WHERE characterId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, characterId)
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          // Example: with sortOrders 0, 1 and 4 this gives 4, and one more gives 5.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = -1
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun delete(id: String): Unit {
    val _sql: String = "DELETE FROM custom_operator_portrait WHERE id = ?"
    // Write connection in a transaction; an id with no row deletes nothing and does not throw.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        // step runs the DELETE; its return value is not needed because DELETE yields no rows.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun setOrder(id: String, order: Int): Unit {
    // Only sortOrder changes; the other columns, createdAt included, stay as they are, so
    // createdAt still breaks ties between equal sortOrder values.
    val _sql: String = "UPDATE custom_operator_portrait SET sortOrder = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Placeholders follow the SQL: sortOrder at the first, then the id at the second.
        _stmt.bindLong(_argIndex, order.toLong())
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  // Runs the interface's default reorder inside a single transaction, so observers see one change.
  public override suspend fun reorder(ids: List<String>): Unit = performInTransactionSuspending(__db) {
    // Calls the interface body, which issues one setOrder per id inside this transaction, so a
    // failure partway through rolls back all the new numbers.
    super@CustomOperatorPortraitDao_Impl.reorder(ids)
  }

  public override suspend fun deleteByCharacter(characterId: String): Unit {
    val _sql: String = "DELETE FROM custom_operator_portrait WHERE characterId = ?"
    // Removes every portrait row of one operator in a single statement; image files named by path
    // are not touched here.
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

  public companion object {
    /**
     * No type converters are needed, because every column binds as text or integer.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
