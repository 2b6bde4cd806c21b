/*
 * Stores, reads and watches chat messages in the SQLite `message` table through Room. Each suspend
 * method wraps its SQL in `performSuspending`: reads run on a read-only connection without a
 * transaction, and writes run inside a write transaction. `observeByConversation` is the only live
 * query; its flow runs the select again whenever the `message` table changes. A single insert
 * adapter, built once in the constructor, serves both insert methods. Query results become
 * `MessageEntity`, `SearchMessageRow` or `DeletedMessageRow` values, and the soft-delete flag
 * `isDeleted` is set by `markDeleted` and `delete` and cleared by `restore`, while the two clear
 * methods remove rows outright.
 */
package cn.norberio.perch.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.RoomRawQuery
import androidx.room.RoomSQLiteQuery
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import androidx.sqlite.db.SupportSQLiteQuery
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Room implementation of [MessageDao] on the `message` table. Messages belong to an operator
 * through their conversation (`conversation.operatorId`), so the per-character queries go through
 * a sub-select on `conversation`.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class MessageDao_Impl(
  __db: RoomDatabase,
) : MessageDao {
  /**
   * Database that every query, write and flow in this class runs against; it is set once in the
   * constructor and never replaced.
   */
  private val __db: RoomDatabase

  /**
   * Insert statement and column binding for `MessageEntity`. It is created once and shared by
   * `upsert` and `insertAll`, so the SQL text is not rebuilt for each write.
   */
  private val __insertAdapterOfMessageEntity: EntityInsertAdapter<MessageEntity>
  init {
    this.__db = __db
    // OR REPLACE: a message written again with the same id (a streamed reply being updated, or a
    // bubble re-saved) overwrites every column of the old row.
    this.__insertAdapterOfMessageEntity = object : EntityInsertAdapter<MessageEntity>() {
      // The twelve `?` placeholders are positional. Their order must match the indexes used in
      // `bind` below, or values land in the wrong columns.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `message` (`id`,`conversationId`,`role`,`content`,`createdAt`,`status`,`tokenEstimate`,`promptTokens`,`completionTokens`,`totalTokens`,`sceneMode`,`isDeleted`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)"

      // Binds each entity field to its 1-based placeholder. Non-null fields are bound directly,
      // each nullable field binds SQL NULL when it is null, and the Boolean flag is written as an
      // integer.
      protected override fun bind(statement: SQLiteStatement, entity: MessageEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.conversationId)
        statement.bindText(3, entity.role)
        statement.bindText(4, entity.content)
        statement.bindLong(5, entity.createdAt)
        statement.bindText(6, entity.status)
        // Token counts are nullable `Int`s. SQLite has one integer type, so a present value is
        // widened to `Long`, and an absent value stays NULL in the row instead of becoming 0.
        val _tmpTokenEstimate: Int? = entity.tokenEstimate
        if (_tmpTokenEstimate == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, _tmpTokenEstimate.toLong())
        }
        val _tmpPromptTokens: Int? = entity.promptTokens
        if (_tmpPromptTokens == null) {
          statement.bindNull(8)
        } else {
          statement.bindLong(8, _tmpPromptTokens.toLong())
        }
        val _tmpCompletionTokens: Int? = entity.completionTokens
        if (_tmpCompletionTokens == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmpCompletionTokens.toLong())
        }
        val _tmpTotalTokens: Int? = entity.totalTokens
        if (_tmpTotalTokens == null) {
          statement.bindNull(10)
        } else {
          statement.bindLong(10, _tmpTotalTokens.toLong())
        }
        val _tmpSceneMode: String? = entity.sceneMode
        if (_tmpSceneMode == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpSceneMode)
        }
        // `isDeleted` is stored as 1 for true and 0 for false. The readers turn any non-zero value
        // back into true.
        val _tmp: Int = if (entity.isDeleted) 1 else 0
        statement.bindLong(12, _tmp.toLong())
      }
    }
  }

  /**
   * Writes one row through the shared adapter. An existing row with the same id is replaced, as
   * the adapter's OR REPLACE clause defines.
   */
  public override suspend fun upsert(entity: MessageEntity): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfMessageEntity.insert(_connection, entity)
  }

  /**
   * The whole list is written in one write transaction, so a failure part way stores none of it.
   */
  public override suspend fun insertAll(items: List<MessageEntity>): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfMessageEntity.insert(_connection, items)
  }

  /**
   * Live version of `listByConversation`, using the same SQL, so both list a conversation in the
   * same order. There is no `isDeleted` filter, so soft-deleted messages are emitted too, with
   * `isDeleted` set to true.
   */
  public override fun observeByConversation(conversationId: String): Flow<List<MessageEntity>> {
    val _sql: String = "SELECT * FROM message WHERE conversationId = ? ORDER BY createdAt ASC"
    // `arrayOf("message")` is the table set the flow watches. Any write to `message`, even for
    // another conversation, causes a fresh query and a new list emission. Writes to other tables
    // do not.
    return createFlow(__db, false, arrayOf("message")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, conversationId)
        // Column positions are looked up by name once, before the row loop, so `SELECT *` keeps
        // working if the table's column order differs. A column missing from the result makes this
        // throw before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversationId")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfTokenEstimate: Int = getColumnIndexOrThrow(_stmt, "tokenEstimate")
        val _columnIndexOfPromptTokens: Int = getColumnIndexOrThrow(_stmt, "promptTokens")
        val _columnIndexOfCompletionTokens: Int = getColumnIndexOrThrow(_stmt, "completionTokens")
        val _columnIndexOfTotalTokens: Int = getColumnIndexOrThrow(_stmt, "totalTokens")
        val _columnIndexOfSceneMode: Int = getColumnIndexOrThrow(_stmt, "sceneMode")
        val _columnIndexOfIsDeleted: Int = getColumnIndexOrThrow(_stmt, "isDeleted")
        val _result: MutableList<MessageEntity> = mutableListOf()
        // `step()` returns false once rows run out. A conversation with no messages therefore
        // yields an empty list, not null.
        while (_stmt.step()) {
          val _item: MessageEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpConversationId: String
          _tmpConversationId = _stmt.getText(_columnIndexOfConversationId)
          val _tmpRole: String
          _tmpRole = _stmt.getText(_columnIndexOfRole)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpTokenEstimate: Int?
          if (_stmt.isNull(_columnIndexOfTokenEstimate)) {
            _tmpTokenEstimate = null
          } else {
            // The stored integer is read as a `Long` and narrowed with `toInt()`. That keeps only
            // the low 32 bits, so values written from an `Int` come back unchanged.
            _tmpTokenEstimate = _stmt.getLong(_columnIndexOfTokenEstimate).toInt()
          }
          val _tmpPromptTokens: Int?
          if (_stmt.isNull(_columnIndexOfPromptTokens)) {
            _tmpPromptTokens = null
          } else {
            _tmpPromptTokens = _stmt.getLong(_columnIndexOfPromptTokens).toInt()
          }
          val _tmpCompletionTokens: Int?
          if (_stmt.isNull(_columnIndexOfCompletionTokens)) {
            _tmpCompletionTokens = null
          } else {
            _tmpCompletionTokens = _stmt.getLong(_columnIndexOfCompletionTokens).toInt()
          }
          val _tmpTotalTokens: Int?
          if (_stmt.isNull(_columnIndexOfTotalTokens)) {
            _tmpTotalTokens = null
          } else {
            _tmpTotalTokens = _stmt.getLong(_columnIndexOfTotalTokens).toInt()
          }
          val _tmpSceneMode: String?
          if (_stmt.isNull(_columnIndexOfSceneMode)) {
            _tmpSceneMode = null
          } else {
            _tmpSceneMode = _stmt.getText(_columnIndexOfSceneMode)
          }
          val _tmpIsDeleted: Boolean
          val _tmp_isDeleted: Int
          _tmp_isDeleted = _stmt.getLong(_columnIndexOfIsDeleted).toInt()
          // Reverses the 1/0 encoding used in `bind`. For example, 1 gives true and 0 gives false.
          _tmpIsDeleted = _tmp_isDeleted != 0
          _item = MessageEntity(_tmpId,_tmpConversationId,_tmpRole,_tmpContent,_tmpCreatedAt,_tmpStatus,_tmpTokenEstimate,_tmpPromptTokens,_tmpCompletionTokens,_tmpTotalTokens,_tmpSceneMode,_tmpIsDeleted)
          _result.add(_item)
        }
        // The list is the lambda's last expression, so it is what the flow emits for this run of
        // the query.
        _result
      } finally {
        // The statement is closed in `finally`, so a throw from a column lookup or a row read
        // still releases it.
        _stmt.close()
      }
    }
  }

  /**
   * One-shot read of a conversation's messages, oldest first. Rows with the same `createdAt` have
   * no defined relative order. Soft-deleted rows are included here too.
   */
  public override suspend fun listByConversation(conversationId: String): List<MessageEntity> {
    val _sql: String = "SELECT * FROM message WHERE conversationId = ? ORDER BY createdAt ASC"
    // The two flags mean a read-only connection and no transaction. Each of this class's plain
    // reads uses the same pair, and each write uses the opposite pair.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, conversationId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversationId")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfTokenEstimate: Int = getColumnIndexOrThrow(_stmt, "tokenEstimate")
        val _columnIndexOfPromptTokens: Int = getColumnIndexOrThrow(_stmt, "promptTokens")
        val _columnIndexOfCompletionTokens: Int = getColumnIndexOrThrow(_stmt, "completionTokens")
        val _columnIndexOfTotalTokens: Int = getColumnIndexOrThrow(_stmt, "totalTokens")
        val _columnIndexOfSceneMode: Int = getColumnIndexOrThrow(_stmt, "sceneMode")
        val _columnIndexOfIsDeleted: Int = getColumnIndexOrThrow(_stmt, "isDeleted")
        val _result: MutableList<MessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MessageEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpConversationId: String
          _tmpConversationId = _stmt.getText(_columnIndexOfConversationId)
          val _tmpRole: String
          _tmpRole = _stmt.getText(_columnIndexOfRole)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpTokenEstimate: Int?
          if (_stmt.isNull(_columnIndexOfTokenEstimate)) {
            _tmpTokenEstimate = null
          } else {
            _tmpTokenEstimate = _stmt.getLong(_columnIndexOfTokenEstimate).toInt()
          }
          val _tmpPromptTokens: Int?
          if (_stmt.isNull(_columnIndexOfPromptTokens)) {
            _tmpPromptTokens = null
          } else {
            _tmpPromptTokens = _stmt.getLong(_columnIndexOfPromptTokens).toInt()
          }
          val _tmpCompletionTokens: Int?
          if (_stmt.isNull(_columnIndexOfCompletionTokens)) {
            _tmpCompletionTokens = null
          } else {
            _tmpCompletionTokens = _stmt.getLong(_columnIndexOfCompletionTokens).toInt()
          }
          val _tmpTotalTokens: Int?
          if (_stmt.isNull(_columnIndexOfTotalTokens)) {
            _tmpTotalTokens = null
          } else {
            _tmpTotalTokens = _stmt.getLong(_columnIndexOfTotalTokens).toInt()
          }
          val _tmpSceneMode: String?
          if (_stmt.isNull(_columnIndexOfSceneMode)) {
            _tmpSceneMode = null
          } else {
            _tmpSceneMode = _stmt.getText(_columnIndexOfSceneMode)
          }
          val _tmpIsDeleted: Boolean
          val _tmp_isDeleted: Int
          _tmp_isDeleted = _stmt.getLong(_columnIndexOfIsDeleted).toInt()
          _tmpIsDeleted = _tmp_isDeleted != 0
          _item = MessageEntity(_tmpId,_tmpConversationId,_tmpRole,_tmpContent,_tmpCreatedAt,_tmpStatus,_tmpTokenEstimate,_tmpPromptTokens,_tmpCompletionTokens,_tmpTotalTokens,_tmpSceneMode,_tmpIsDeleted)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts the user's own messages sent after `since` across every conversation of the character.
   * Only rows whose role is exactly `user` count, and soft-deleted rows are not excluded.
   */
  public override suspend fun countUserRoundsAfter(characterId: String, since: Long): Int {
    // The bound is strict. With `since` = 1000, a message created at 1000 is not counted and one
    // created at 1001 is. Conversations whose `operatorId` is NULL never match `operatorId = ?`,
    // so their messages are not counted.
    val _sql: String = "SELECT COUNT(*) FROM message WHERE conversationId IN (SELECT id FROM conversation WHERE operatorId = ?) AND role = 'user' AND createdAt > ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, characterId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, since)
        val _result: Int
        // `COUNT(*)` without `GROUP BY` always returns exactly one row, so this branch is normally
        // taken. The value is 0 when nothing matches.
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          // Fallback used only if the statement yields no row. It keeps the result a plain `Int`
          // instead of an error.
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns messages of every role from all of the character's conversations created strictly
   * after `since`, merged into one list in time order, with soft-deleted rows included.
   */
  public override suspend fun forCharacterAfter(characterId: String, since: Long): List<MessageEntity> {
    // Uses the same sub-select and strict `>` bound as `countUserRoundsAfter`, so the user-role
    // rows returned here match that method's count for the same arguments.
    val _sql: String = "SELECT * FROM message WHERE conversationId IN (SELECT id FROM conversation WHERE operatorId = ?) AND createdAt > ? ORDER BY createdAt ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, characterId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, since)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversationId")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfTokenEstimate: Int = getColumnIndexOrThrow(_stmt, "tokenEstimate")
        val _columnIndexOfPromptTokens: Int = getColumnIndexOrThrow(_stmt, "promptTokens")
        val _columnIndexOfCompletionTokens: Int = getColumnIndexOrThrow(_stmt, "completionTokens")
        val _columnIndexOfTotalTokens: Int = getColumnIndexOrThrow(_stmt, "totalTokens")
        val _columnIndexOfSceneMode: Int = getColumnIndexOrThrow(_stmt, "sceneMode")
        val _columnIndexOfIsDeleted: Int = getColumnIndexOrThrow(_stmt, "isDeleted")
        val _result: MutableList<MessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MessageEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpConversationId: String
          _tmpConversationId = _stmt.getText(_columnIndexOfConversationId)
          val _tmpRole: String
          _tmpRole = _stmt.getText(_columnIndexOfRole)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpTokenEstimate: Int?
          if (_stmt.isNull(_columnIndexOfTokenEstimate)) {
            _tmpTokenEstimate = null
          } else {
            _tmpTokenEstimate = _stmt.getLong(_columnIndexOfTokenEstimate).toInt()
          }
          val _tmpPromptTokens: Int?
          if (_stmt.isNull(_columnIndexOfPromptTokens)) {
            _tmpPromptTokens = null
          } else {
            _tmpPromptTokens = _stmt.getLong(_columnIndexOfPromptTokens).toInt()
          }
          val _tmpCompletionTokens: Int?
          if (_stmt.isNull(_columnIndexOfCompletionTokens)) {
            _tmpCompletionTokens = null
          } else {
            _tmpCompletionTokens = _stmt.getLong(_columnIndexOfCompletionTokens).toInt()
          }
          val _tmpTotalTokens: Int?
          if (_stmt.isNull(_columnIndexOfTotalTokens)) {
            _tmpTotalTokens = null
          } else {
            _tmpTotalTokens = _stmt.getLong(_columnIndexOfTotalTokens).toInt()
          }
          val _tmpSceneMode: String?
          if (_stmt.isNull(_columnIndexOfSceneMode)) {
            _tmpSceneMode = null
          } else {
            _tmpSceneMode = _stmt.getText(_columnIndexOfSceneMode)
          }
          val _tmpIsDeleted: Boolean
          val _tmp_isDeleted: Int
          _tmp_isDeleted = _stmt.getLong(_columnIndexOfIsDeleted).toInt()
          _tmpIsDeleted = _tmp_isDeleted != 0
          _item = MessageEntity(_tmpId,_tmpConversationId,_tmpRole,_tmpContent,_tmpCreatedAt,_tmpStatus,_tmpTokenEstimate,_tmpPromptTokens,_tmpCompletionTokens,_tmpTotalTokens,_tmpSceneMode,_tmpIsDeleted)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Hard delete of every message in the conversation, including soft-deleted ones, so `restore`
   * cannot bring them back. An unknown id deletes nothing and raises no error.
   */
  public override suspend fun clearConversation(conversationId: String): Unit {
    val _sql: String = "DELETE FROM message WHERE conversationId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, conversationId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reads every message of every conversation in one list, oldest first, with no role or
   * `isDeleted` filter. Memory use grows with the whole table.
   */
  public override suspend fun allOnce(): List<MessageEntity> {
    val _sql: String = "SELECT * FROM message ORDER BY createdAt ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversationId")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfTokenEstimate: Int = getColumnIndexOrThrow(_stmt, "tokenEstimate")
        val _columnIndexOfPromptTokens: Int = getColumnIndexOrThrow(_stmt, "promptTokens")
        val _columnIndexOfCompletionTokens: Int = getColumnIndexOrThrow(_stmt, "completionTokens")
        val _columnIndexOfTotalTokens: Int = getColumnIndexOrThrow(_stmt, "totalTokens")
        val _columnIndexOfSceneMode: Int = getColumnIndexOrThrow(_stmt, "sceneMode")
        val _columnIndexOfIsDeleted: Int = getColumnIndexOrThrow(_stmt, "isDeleted")
        val _result: MutableList<MessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MessageEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpConversationId: String
          _tmpConversationId = _stmt.getText(_columnIndexOfConversationId)
          val _tmpRole: String
          _tmpRole = _stmt.getText(_columnIndexOfRole)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpTokenEstimate: Int?
          if (_stmt.isNull(_columnIndexOfTokenEstimate)) {
            _tmpTokenEstimate = null
          } else {
            _tmpTokenEstimate = _stmt.getLong(_columnIndexOfTokenEstimate).toInt()
          }
          val _tmpPromptTokens: Int?
          if (_stmt.isNull(_columnIndexOfPromptTokens)) {
            _tmpPromptTokens = null
          } else {
            _tmpPromptTokens = _stmt.getLong(_columnIndexOfPromptTokens).toInt()
          }
          val _tmpCompletionTokens: Int?
          if (_stmt.isNull(_columnIndexOfCompletionTokens)) {
            _tmpCompletionTokens = null
          } else {
            _tmpCompletionTokens = _stmt.getLong(_columnIndexOfCompletionTokens).toInt()
          }
          val _tmpTotalTokens: Int?
          if (_stmt.isNull(_columnIndexOfTotalTokens)) {
            _tmpTotalTokens = null
          } else {
            _tmpTotalTokens = _stmt.getLong(_columnIndexOfTotalTokens).toInt()
          }
          val _tmpSceneMode: String?
          if (_stmt.isNull(_columnIndexOfSceneMode)) {
            _tmpSceneMode = null
          } else {
            _tmpSceneMode = _stmt.getText(_columnIndexOfSceneMode)
          }
          val _tmpIsDeleted: Boolean
          val _tmp_isDeleted: Int
          _tmp_isDeleted = _stmt.getLong(_columnIndexOfIsDeleted).toInt()
          _tmpIsDeleted = _tmp_isDeleted != 0
          _item = MessageEntity(_tmpId,_tmpConversationId,_tmpRole,_tmpContent,_tmpCreatedAt,_tmpStatus,_tmpTokenEstimate,_tmpPromptTokens,_tmpCompletionTokens,_tmpTotalTokens,_tmpSceneMode,_tmpIsDeleted)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns assistant messages whose content spans more than one line. There is no `ORDER BY`, so
   * callers must not rely on the row order.
   */
  public override suspend fun multiParagraphAssistant(): List<MessageEntity> {
    // `char(10)` is the line-feed character, concatenated into the pattern `%<LF>%`, so any
    // content holding at least one newline matches. Soft-deleted rows are included.
    val _sql: String = "SELECT * FROM message WHERE role = 'assistant' AND content LIKE '%' || char(10) || '%'"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversationId")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfTokenEstimate: Int = getColumnIndexOrThrow(_stmt, "tokenEstimate")
        val _columnIndexOfPromptTokens: Int = getColumnIndexOrThrow(_stmt, "promptTokens")
        val _columnIndexOfCompletionTokens: Int = getColumnIndexOrThrow(_stmt, "completionTokens")
        val _columnIndexOfTotalTokens: Int = getColumnIndexOrThrow(_stmt, "totalTokens")
        val _columnIndexOfSceneMode: Int = getColumnIndexOrThrow(_stmt, "sceneMode")
        val _columnIndexOfIsDeleted: Int = getColumnIndexOrThrow(_stmt, "isDeleted")
        val _result: MutableList<MessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MessageEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpConversationId: String
          _tmpConversationId = _stmt.getText(_columnIndexOfConversationId)
          val _tmpRole: String
          _tmpRole = _stmt.getText(_columnIndexOfRole)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpTokenEstimate: Int?
          if (_stmt.isNull(_columnIndexOfTokenEstimate)) {
            _tmpTokenEstimate = null
          } else {
            _tmpTokenEstimate = _stmt.getLong(_columnIndexOfTokenEstimate).toInt()
          }
          val _tmpPromptTokens: Int?
          if (_stmt.isNull(_columnIndexOfPromptTokens)) {
            _tmpPromptTokens = null
          } else {
            _tmpPromptTokens = _stmt.getLong(_columnIndexOfPromptTokens).toInt()
          }
          val _tmpCompletionTokens: Int?
          if (_stmt.isNull(_columnIndexOfCompletionTokens)) {
            _tmpCompletionTokens = null
          } else {
            _tmpCompletionTokens = _stmt.getLong(_columnIndexOfCompletionTokens).toInt()
          }
          val _tmpTotalTokens: Int?
          if (_stmt.isNull(_columnIndexOfTotalTokens)) {
            _tmpTotalTokens = null
          } else {
            _tmpTotalTokens = _stmt.getLong(_columnIndexOfTotalTokens).toInt()
          }
          val _tmpSceneMode: String?
          if (_stmt.isNull(_columnIndexOfSceneMode)) {
            _tmpSceneMode = null
          } else {
            _tmpSceneMode = _stmt.getText(_columnIndexOfSceneMode)
          }
          val _tmpIsDeleted: Boolean
          val _tmp_isDeleted: Int
          _tmp_isDeleted = _stmt.getLong(_columnIndexOfIsDeleted).toInt()
          _tmpIsDeleted = _tmp_isDeleted != 0
          _item = MessageEntity(_tmpId,_tmpConversationId,_tmpRole,_tmpContent,_tmpCreatedAt,_tmpStatus,_tmpTokenEstimate,_tmpPromptTokens,_tmpCompletionTokens,_tmpTotalTokens,_tmpSceneMode,_tmpIsDeleted)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The caller's query names its result columns after [SearchMessageRow]'s fields; they are looked
   * up by name, so a missing alias throws instead of filling a wrong field.
   */
  public override suspend fun searchMessages(query: SupportSQLiteQuery): List<SearchMessageRow> {
    val _rawQuery: RoomRawQuery = RoomSQLiteQuery.copyFrom(query).toRoomRawQuery()
    val _sql: String = _rawQuery.sql
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // Applies the caller's arguments to the prepared statement. This must happen before the
      // first `step()`, or the placeholders would run unbound.
      _rawQuery.getBindingFunction().invoke(_stmt)
      try {
        // Nine aliases are required: `messageId`, `conversationId`, `role`, `content`,
        // `createdAt`, `operatorId`, `conversationTitle`, `operatorName` and `avatarPath`. The
        // query may select more columns, but any of these nine that is missing makes the call
        // throw.
        val _columnIndexOfMessageId: Int = getColumnIndexOrThrow(_stmt, "messageId")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversationId")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfOperatorId: Int = getColumnIndexOrThrow(_stmt, "operatorId")
        val _columnIndexOfConversationTitle: Int = getColumnIndexOrThrow(_stmt, "conversationTitle")
        val _columnIndexOfOperatorName: Int = getColumnIndexOrThrow(_stmt, "operatorName")
        val _columnIndexOfAvatarPath: Int = getColumnIndexOrThrow(_stmt, "avatarPath")
        val _result: MutableList<SearchMessageRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: SearchMessageRow
          val _tmpMessageId: String
          _tmpMessageId = _stmt.getText(_columnIndexOfMessageId)
          val _tmpConversationId: String
          _tmpConversationId = _stmt.getText(_columnIndexOfConversationId)
          val _tmpRole: String
          _tmpRole = _stmt.getText(_columnIndexOfRole)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          // `operatorId`, `operatorName` and `avatarPath` may be NULL in the result, for example
          // when the caller's query uses an outer join that finds no operator row. They map to
          // null fields. The other six fields are read as non-null values.
          val _tmpOperatorId: String?
          if (_stmt.isNull(_columnIndexOfOperatorId)) {
            _tmpOperatorId = null
          } else {
            _tmpOperatorId = _stmt.getText(_columnIndexOfOperatorId)
          }
          val _tmpConversationTitle: String
          _tmpConversationTitle = _stmt.getText(_columnIndexOfConversationTitle)
          val _tmpOperatorName: String?
          if (_stmt.isNull(_columnIndexOfOperatorName)) {
            _tmpOperatorName = null
          } else {
            _tmpOperatorName = _stmt.getText(_columnIndexOfOperatorName)
          }
          val _tmpAvatarPath: String?
          if (_stmt.isNull(_columnIndexOfAvatarPath)) {
            _tmpAvatarPath = null
          } else {
            _tmpAvatarPath = _stmt.getText(_columnIndexOfAvatarPath)
          }
          _item = SearchMessageRow(_tmpMessageId,_tmpConversationId,_tmpRole,_tmpContent,_tmpCreatedAt,_tmpOperatorId,_tmpConversationTitle,_tmpOperatorName,_tmpAvatarPath)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Soft delete that sets the flag and keeps the row, so `deletedForOperator` can list it and
   * `restore` can undo it. An id that matches no row changes nothing.
   */
  public override suspend fun markDeleted(id: String): Unit {
    val _sql: String = "UPDATE message SET isDeleted = 1 WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Runs the same UPDATE as `markDeleted`: the row stays in the table with `isDeleted` = 1 and is
   * not removed. Only `clearConversation` and `clearForOperator` remove rows.
   */
  public override suspend fun delete(id: String): Unit {
    val _sql: String = "UPDATE message SET isDeleted = 1 WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Replaces only the text, leaving role, time, status, token counts and the deleted flag
   * untouched. Content is bound to placeholder 1 and the id to placeholder 2, following their
   * order in the SQL. An unknown id updates nothing.
   */
  public override suspend fun updateContent(id: String, content: String): Unit {
    val _sql: String = "UPDATE message SET content = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, content)
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Soft-deleted messages of every conversation that belongs to the operator.
   */
  public override suspend fun deletedForOperator(operatorId: String): List<DeletedMessageRow> {
    // The inner join drops messages whose conversation row no longer exists. Each column is
    // aliased so that its position in the select list is fixed, and the reader depends on those
    // positions.
    val _sql: String = "SELECT m.id AS id, m.role AS role, m.content AS content, m.createdAt AS createdAt FROM message m INNER JOIN conversation c ON c.id = m.conversationId WHERE c.operatorId = ? AND m.isDeleted = 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, operatorId)
        // Columns are read by fixed position, not by name, so these indexes 0 to 3 must follow the
        // select list's order. Reordering the SELECT without changing them would put values in the
        // wrong fields.
        val _columnIndexOfId: Int = 0
        val _columnIndexOfRole: Int = 1
        val _columnIndexOfContent: Int = 2
        val _columnIndexOfCreatedAt: Int = 3
        val _result: MutableList<DeletedMessageRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: DeletedMessageRow
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpRole: String
          _tmpRole = _stmt.getText(_columnIndexOfRole)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = DeletedMessageRow(_tmpId,_tmpRole,_tmpContent,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Clears the soft-delete flag on each listed id in one UPDATE inside a write transaction. Ids
   * that match no row, or rows that are not deleted, are left as they are. A duplicate id only
   * adds a redundant placeholder.
   */
  public override suspend fun restore(ids: List<String>): Unit = performSuspending(__db, false,
      true) { _connection ->
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("UPDATE message SET isDeleted = 0 WHERE id IN (")
    val _inputSize: Int = ids.size
    // Appends one `?` per id, comma-separated. For example, three ids give `IN (?,?,?)`, so the
    // placeholder count always equals `ids.size`.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      for (_item: String in ids) {
        _stmt.bindText(_argIndex, _item)
        _argIndex++
      }
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Hard-deletes every message in each conversation owned by the operator. The `conversation` rows
   * themselves are not touched by this statement. Conversations with a NULL `operatorId` are not
   * affected.
   */
  public override suspend fun clearForOperator(operatorId: String): Unit {
    val _sql: String = "DELETE FROM message WHERE conversationId IN (SELECT id FROM conversation WHERE operatorId = ?)"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, operatorId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * The empty list means no type converter class is needed. Every column maps directly to a
     * `String`, `Long`, `Int` or `Boolean` in the bindings and readers above.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
