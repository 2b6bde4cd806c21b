/*
 * Implements TokenUsageDao on the token_usage table. Each row holds prompt, completion and total
 * token counts, together with a purpose, an optional conversation id and a creation time. Inserts
 * go through one adapter built in init and return the new row id. allOnce maps rows back into
 * TokenUsageEntity objects, and observeTotal exposes the running sum as a Flow that re-queries
 * whenever token_usage changes. The delete methods prepare their SQL on the borrowed connection,
 * run it with a single step inside a write transaction, and close the statement in finally.
 */
package cn.norberio.perch.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class TokenUsageDao_PerchDatabase_Impl(
  __db: RoomDatabase,
) : TokenUsageDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfTokenUsageEntity: EntityInsertAdapter<TokenUsageEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfTokenUsageEntity = object : EntityInsertAdapter<TokenUsageEntity>() {
      // nullif(?, 0) sends an id of 0 as NULL and passes any other id unchanged, so an entity
      // built with id 0 leaves SQLite to supply the key. OR ABORT makes a clash with an existing
      // id throw instead of replacing that row.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `token_usage` (`id`,`purpose`,`conversationId`,`promptTokens`,`completionTokens`,`totalTokens`,`createdAt`) VALUES (nullif(?, 0),?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: TokenUsageEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.purpose)
        // conversationId is nullable, so a null is bound explicitly as SQL NULL. The IN test in
        // deleteForConversations never matches such rows.
        val _tmpConversationId: String? = entity.conversationId
        if (_tmpConversationId == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpConversationId)
        }
        statement.bindLong(4, entity.promptTokens.toLong())
        statement.bindLong(5, entity.completionTokens.toLong())
        statement.bindLong(6, entity.totalTokens.toLong())
        statement.bindLong(7, entity.createdAt)
      }
    }
  }

  /**
   * insertAndReturnId returns the row id SQLite used for the new row, including a key SQLite chose
   * when id was 0.
   */
  public override suspend fun insert(entity: TokenUsageEntity): Long = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfTokenUsageEntity.insertAndReturnId(_connection, entity)
  }

  public override suspend fun allOnce(): List<TokenUsageEntity> {
    // Rows come back oldest createdAt first, and id breaks ties between rows with the same
    // createdAt.
    val _sql: String = "SELECT * FROM token_usage ORDER BY createdAt ASC, id ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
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
          // Token counts are read as 64-bit integers and narrowed to Int with toInt.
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
    // SUM over no rows is NULL, so COALESCE turns an empty table into 0. With rows totalling 120
    // and 30 tokens, the flow emits 150.
    val _sql: String = "SELECT COALESCE(SUM(totalTokens), 0) FROM token_usage"
    // Because the flow watches token_usage, every insert or delete re-runs the sum and emits the
    // new total.
    return createFlow(__db, false, arrayOf("token_usage"), { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // An aggregate query always returns one row, so the else branch covers only a statement
        // that yields none.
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
    })
  }

  public override suspend fun deleteForConversations(conversationIds: List<String>): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM token_usage WHERE conversationId IN (")
    val _inputSize: Int = conversationIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      // Ids are bound in list order starting at 1, matching the placeholders appended above.
      for (_item: String in conversationIds) {
        _stmt.bindText(_argIndex, _item)
        _argIndex++
      }
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes every row, including rows with a null conversationId, after which observeTotal emits
   * 0.
   */
  public override suspend fun clearAll(): Unit = performSuspending(__db, false, true) { _connection
      ->
    val _sql: String = "DELETE FROM token_usage"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    /**
     * Every column is plain text or an integer, so no type converter is needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
