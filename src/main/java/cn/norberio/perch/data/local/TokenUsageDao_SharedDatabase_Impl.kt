/*
 * Stores and reads token-usage rows in the token_usage table through Room's connection API.
 * Inserts go through an insert adapter that binds each entity field to a prepared statement. Reads
 * prepare SQL, step through the result rows and rebuild entities by column name. The running total
 * is a Flow that re-runs its query when token_usage changes. Every method closes its statement in
 * a finally block, and writes run in a transaction on a writable connection.
 */
package cn.norberio.perch.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

public class TokenUsageDao_SharedDatabase_Impl(
  __db: RoomDatabase,
) : TokenUsageDao {
  private val __db: RoomDatabase

  init {
    this.__db = __db
  }

  private val __insertAdapterOfTokenUsageEntity: EntityInsertAdapter<TokenUsageEntity> = object : EntityInsertAdapter<TokenUsageEntity>() {
    // nullif(?, 0) turns an id of 0 into NULL, so SQLite assigns the next rowid; for example, a
    // default entity with id 0 gets a new id. A nonzero id is inserted as given, and OR ABORT
    // makes a clashing id fail the insert.
    protected override fun createQuery(): String = "INSERT OR ABORT INTO `token_usage` (`id`,`purpose`,`conversationId`,`promptTokens`,`completionTokens`,`totalTokens`,`createdAt`) VALUES (nullif(?, 0),?,?,?,?,?,?)"

    // Bind indices 1 to 7 follow the column order in the query above, so reordering either one
    // breaks the mapping.
    protected override fun bind(statement: SQLiteStatement, entity: TokenUsageEntity) {
      statement.bindLong(1, entity.id)
      statement.bindText(2, entity.purpose)
      val _tmpConversationId: String? = entity.conversationId
      // An absent conversationId gets an explicit NULL, so the row matches no IN list in
      // deleteForConversations.
      if (_tmpConversationId == null) {
        statement.bindNull(3)
      } else {
        statement.bindText(3, _tmpConversationId)
      }
      // The Int token counts are widened to Long because the statement binds integers as Long.
      statement.bindLong(4, entity.promptTokens.toLong())
      statement.bindLong(5, entity.completionTokens.toLong())
      statement.bindLong(6, entity.totalTokens.toLong())
      statement.bindLong(7, entity.createdAt)
    }
  }

  /**
   * Returns the rowid of the new row, which is the id SQLite assigned when entity.id was 0.
   */
  public override suspend fun insert(entity: TokenUsageEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfTokenUsageEntity.insertAndReturnId(_connection, entity)
    _result
  }

  public override suspend fun allOnce(): List<TokenUsageEntity> {
    // The id tiebreak keeps rows with equal createdAt in id order, so repeated calls list them the
    // same way.
    val _sql: String = "SELECT * FROM token_usage ORDER BY createdAt ASC, id ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Columns are looked up by name, and a missing column throws instead of a wrong column
        // being read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPurpose: Int = getColumnIndexOrThrow(_stmt, "purpose")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversationId")
        val _columnIndexOfPromptTokens: Int = getColumnIndexOrThrow(_stmt, "promptTokens")
        val _columnIndexOfCompletionTokens: Int = getColumnIndexOrThrow(_stmt, "completionTokens")
        val _columnIndexOfTotalTokens: Int = getColumnIndexOrThrow(_stmt, "totalTokens")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<TokenUsageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: TokenUsageEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpPurpose: String
          _tmpPurpose = _stmt.getText(_columnIndexOfPurpose)
          val _tmpConversationId: String?
          if (_stmt.isNull(_columnIndexOfConversationId)) {
            _tmpConversationId = null
          } else {
            _tmpConversationId = _stmt.getText(_columnIndexOfConversationId)
          }
          val _tmpPromptTokens: Int
          // Integer columns are read as Long and narrowed to the entity's Int fields.
          _tmpPromptTokens = _stmt.getLong(_columnIndexOfPromptTokens).toInt()
          val _tmpCompletionTokens: Int
          _tmpCompletionTokens = _stmt.getLong(_columnIndexOfCompletionTokens).toInt()
          val _tmpTotalTokens: Int
          _tmpTotalTokens = _stmt.getLong(_columnIndexOfTotalTokens).toInt()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = TokenUsageEntity(_tmpId,_tmpPurpose,_tmpConversationId,_tmpPromptTokens,_tmpCompletionTokens,_tmpTotalTokens,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeTotal(): Flow<Int> {
    // COALESCE turns the NULL that SUM gives on an empty table into 0.
    val _sql: String = "SELECT COALESCE(SUM(totalTokens), 0) FROM token_usage"
    // The flow re-queries whenever token_usage is invalidated, for example after insert,
    // deleteForConversations or clearAll.
    return createFlow(__db, false, arrayOf("token_usage")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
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
   * Deletes every row whose conversationId is in the list.
   */
  public override suspend fun deleteForConversations(conversationIds: List<String>) {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM token_usage WHERE conversationId IN (")
    val _inputSize: Int = conversationIds.size
    // Adds one placeholder per id; for example, 3 ids give "IN (?,?,?)".
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // SQLite parameters are 1-based and are bound in list order, matching the placeholders.
        var _argIndex: Int = 1
        for (_item: String in conversationIds) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        // A single step runs the DELETE, which returns no rows.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clearAll() {
    val _sql: String = "DELETE FROM token_usage"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * An empty list is returned because every column is a String or a number.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
