/*
 * Implements PendingMessageDao on a RoomDatabase by preparing SQLite statements directly. Writes
 * go through performSuspending as writable transactions. The one-shot read runs read-only without
 * a transaction. The observing read uses createFlow, which re-runs its query whenever
 * pending_message changes. Both reads map rows the same way: they resolve column indexes by name,
 * step through the rows, and build one PendingMessageEntity per row, turning a SQL NULL sceneMode
 * into null.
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

@Suppress("UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_PROJECTION")
public class PendingMessageDao_Impl(
  private val __db: RoomDatabase,
) : PendingMessageDao {
  /**
   * Binds an entity to a single INSERT OR REPLACE, so upserting an existing id replaces the old
   * row instead of failing on the primary key.
   */
  private val insertAdapterOfPendingMessageEntity: EntityInsertAdapter<PendingMessageEntity> =
      object : EntityInsertAdapter<PendingMessageEntity>() {
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `pending_message` (`id`,`conversationId`,`content`,`sceneMode`,`createdAt`) VALUES (?,?,?,?,?)"

    // Placeholder positions follow the column list in createQuery; reordering either one without
    // the other would store values in the wrong columns.
    protected override fun bind(statement: SQLiteStatement, entity: PendingMessageEntity) {
      statement.bindText(1, entity.id)
      statement.bindText(2, entity.conversationId)
      statement.bindText(3, entity.content)
      val _tmpsceneMode: String? = entity.sceneMode
      // sceneMode is the only nullable column, so it needs an explicit bindNull rather than
      // bindText.
      if (_tmpsceneMode == null) {
        statement.bindNull(4)
      } else {
        statement.bindText(4, _tmpsceneMode)
      }
      statement.bindLong(5, entity.createdAt)
    }
  }

  /**
   * Runs writable and inside a transaction; the adapter prepares and steps the insert on the given
   * connection.
   */
  public override suspend fun upsert(entity: PendingMessageEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    insertAdapterOfPendingMessageEntity.insert(_connection, entity)
  }

  public override fun observeByConversation(conversationId: String): Flow<List<PendingMessageEntity>>
      {
    val _sql: String =
        "SELECT * FROM pending_message WHERE conversationId = ? ORDER BY createdAt ASC, rowid ASC"
    // The table list decides which invalidations re-run this block; each emission is a new list,
    // empty when the conversation has no pending rows.
    return createFlow(__db, false, arrayOf("pending_message")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, conversationId)
        // Indexes are looked up by column name, so they stay correct whatever the table's column
        // order; a missing column throws here before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversationId")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfSceneMode: Int = getColumnIndexOrThrow(_stmt, "sceneMode")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<PendingMessageEntity> = mutableListOf()
        // step returns false after the last row, so the loop collects every matching row in ORDER
        // BY order.
        while (_stmt.step()) {
          val _item: PendingMessageEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpConversationId: String
          _tmpConversationId = _stmt.getText(_columnIndexOfConversationId)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpSceneMode: String?
          if (_stmt.isNull(_columnIndexOfSceneMode)) {
            _tmpSceneMode = null
          } else {
            _tmpSceneMode = _stmt.getText(_columnIndexOfSceneMode)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item =
              PendingMessageEntity(_tmpId,_tmpConversationId,_tmpContent,_tmpSceneMode,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun listByConversation(conversationId: String): List<PendingMessageEntity>
      {
    val _sql: String =
        "SELECT * FROM pending_message WHERE conversationId = ? ORDER BY createdAt ASC, rowid ASC"
    // Read-only and outside a transaction; the mapping below repeats the observing query's, so a
    // column change must be made in both.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, conversationId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversationId")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfSceneMode: Int = getColumnIndexOrThrow(_stmt, "sceneMode")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<PendingMessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: PendingMessageEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpConversationId: String
          _tmpConversationId = _stmt.getText(_columnIndexOfConversationId)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpSceneMode: String?
          if (_stmt.isNull(_columnIndexOfSceneMode)) {
            _tmpSceneMode = null
          } else {
            _tmpSceneMode = _stmt.getText(_columnIndexOfSceneMode)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item =
              PendingMessageEntity(_tmpId,_tmpConversationId,_tmpContent,_tmpSceneMode,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deleting an id that is not present changes no rows and raises no error.
   */
  public override suspend fun delete(id: String): Unit = performSuspending(__db, false, true) {
      _connection ->
    val _sql: String = "DELETE FROM pending_message WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    }
  }

  public override suspend fun clearConversation(conversationId: String): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM pending_message WHERE conversationId = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, conversationId)
      _stmt.step()
    }
  }

  /**
   * The SQL keeps the whitespace of the DAO's multi-line string; the single placeholder is bound
   * to operatorId.
   */
  public override suspend fun clearForOperator(operatorId: String): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String =
        "\n        DELETE FROM pending_message WHERE conversationId IN (\n            SELECT id FROM conversation WHERE operatorId = ?\n        )\n        "
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, operatorId)
      _stmt.step()
    }
  }

  /**
   * Removes every pending message in all conversations, with nothing bound.
   */
  public override suspend fun clearAll(): Unit = performSuspending(__db, false, true) {
      _connection ->
    val _sql: String = "DELETE FROM pending_message"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  /**
   * No type converters are needed because each column is stored as text or a long.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
