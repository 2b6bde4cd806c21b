package cn.norberio.perch.data.local

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("UNCHECKED_CAST", "LocalVariableName")
class ConversationDao_Impl(
  __db: RoomDatabase,
) : ConversationDao {
  private val __db: RoomDatabase

  private val __upsertAdapterOfConversationEntity: EntityUpsertAdapter<ConversationEntity>
  init {
    this.__db = __db
    this.__upsertAdapterOfConversationEntity = EntityUpsertAdapter<ConversationEntity>(object : EntityInsertAdapter<ConversationEntity>() {
      protected override fun createQuery(): String = "INSERT INTO `conversation` (`id`,`characterCardId`,`createdAt`,`lastActiveAt`,`operatorId`,`title`,`unreadCount`,`pinnedAt`,`hidden`) VALUES (?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ConversationEntity) {
        statement.bindText(1, entity.id)
        val _tmpCharacterCardId: String? = entity.characterCardId
        if (_tmpCharacterCardId == null) {
          statement.bindNull(2)
        } else {
          statement.bindText(2, _tmpCharacterCardId)
        }
        statement.bindLong(3, entity.createdAt)
        statement.bindLong(4, entity.lastActiveAt)
        val _tmpOperatorId: String? = entity.operatorId
        if (_tmpOperatorId == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpOperatorId)
        }
        statement.bindText(6, entity.title)
        statement.bindLong(7, entity.unreadCount.toLong())
        statement.bindLong(8, entity.pinnedAt)
        val _tmp: Int = if (entity.hidden) 1 else 0
        statement.bindLong(9, _tmp.toLong())
      }
    }
    , object : EntityDeleteOrUpdateAdapter<ConversationEntity>() {
      protected override fun createQuery(): String = "UPDATE `conversation` SET `id` = ?,`characterCardId` = ?,`createdAt` = ?,`lastActiveAt` = ?,`operatorId` = ?,`title` = ?,`unreadCount` = ?,`pinnedAt` = ?,`hidden` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: ConversationEntity) {
        statement.bindText(1, entity.id)
        val _tmpCharacterCardId: String? = entity.characterCardId
        if (_tmpCharacterCardId == null) {
          statement.bindNull(2)
        } else {
          statement.bindText(2, _tmpCharacterCardId)
        }
        statement.bindLong(3, entity.createdAt)
        statement.bindLong(4, entity.lastActiveAt)
        val _tmpOperatorId: String? = entity.operatorId
        if (_tmpOperatorId == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpOperatorId)
        }
        statement.bindText(6, entity.title)
        statement.bindLong(7, entity.unreadCount.toLong())
        statement.bindLong(8, entity.pinnedAt)
        val _tmp: Int = if (entity.hidden) 1 else 0
        statement.bindLong(9, _tmp.toLong())
        statement.bindText(10, entity.id)
      }
    }
    )
  }

  public override suspend fun upsert(entity: ConversationEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfConversationEntity.upsert(_connection, entity)
  }

  public override suspend fun byId(id: String): ConversationEntity? {
    val _sql: String = "SELECT * FROM conversation WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCharacterCardId: Int = getColumnIndexOrThrow(_stmt, "characterCardId")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfLastActiveAt: Int = getColumnIndexOrThrow(_stmt, "lastActiveAt")
        val _columnIndexOfOperatorId: Int = getColumnIndexOrThrow(_stmt, "operatorId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfUnreadCount: Int = getColumnIndexOrThrow(_stmt, "unreadCount")
        val _columnIndexOfPinnedAt: Int = getColumnIndexOrThrow(_stmt, "pinnedAt")
        val _columnIndexOfHidden: Int = getColumnIndexOrThrow(_stmt, "hidden")
        val _result: ConversationEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpCharacterCardId: String?
          if (_stmt.isNull(_columnIndexOfCharacterCardId)) {
            _tmpCharacterCardId = null
          } else {
            _tmpCharacterCardId = _stmt.getText(_columnIndexOfCharacterCardId)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpLastActiveAt: Long
          _tmpLastActiveAt = _stmt.getLong(_columnIndexOfLastActiveAt)
          val _tmpOperatorId: String?
          if (_stmt.isNull(_columnIndexOfOperatorId)) {
            _tmpOperatorId = null
          } else {
            _tmpOperatorId = _stmt.getText(_columnIndexOfOperatorId)
          }
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpUnreadCount: Int
          _tmpUnreadCount = _stmt.getLong(_columnIndexOfUnreadCount).toInt()
          val _tmpPinnedAt: Long
          _tmpPinnedAt = _stmt.getLong(_columnIndexOfPinnedAt)
          val _tmpHidden: Boolean
          _tmpHidden = _stmt.getLong(_columnIndexOfHidden) != 0L
          _result = ConversationEntity(_tmpId,_tmpCharacterCardId,_tmpCreatedAt,_tmpLastActiveAt,_tmpOperatorId,_tmpTitle,_tmpUnreadCount,_tmpPinnedAt,_tmpHidden)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun allOnce(): List<ConversationEntity> {
    val _sql: String = "SELECT * FROM conversation"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCharacterCardId: Int = getColumnIndexOrThrow(_stmt, "characterCardId")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfLastActiveAt: Int = getColumnIndexOrThrow(_stmt, "lastActiveAt")
        val _columnIndexOfOperatorId: Int = getColumnIndexOrThrow(_stmt, "operatorId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfUnreadCount: Int = getColumnIndexOrThrow(_stmt, "unreadCount")
        val _columnIndexOfPinnedAt: Int = getColumnIndexOrThrow(_stmt, "pinnedAt")
        val _columnIndexOfHidden: Int = getColumnIndexOrThrow(_stmt, "hidden")
        val _result: MutableList<ConversationEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ConversationEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpCharacterCardId: String?
          if (_stmt.isNull(_columnIndexOfCharacterCardId)) {
            _tmpCharacterCardId = null
          } else {
            _tmpCharacterCardId = _stmt.getText(_columnIndexOfCharacterCardId)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpLastActiveAt: Long
          _tmpLastActiveAt = _stmt.getLong(_columnIndexOfLastActiveAt)
          val _tmpOperatorId: String?
          if (_stmt.isNull(_columnIndexOfOperatorId)) {
            _tmpOperatorId = null
          } else {
            _tmpOperatorId = _stmt.getText(_columnIndexOfOperatorId)
          }
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpUnreadCount: Int
          _tmpUnreadCount = _stmt.getLong(_columnIndexOfUnreadCount).toInt()
          val _tmpPinnedAt: Long
          _tmpPinnedAt = _stmt.getLong(_columnIndexOfPinnedAt)
          val _tmpHidden: Boolean
          _tmpHidden = _stmt.getLong(_columnIndexOfHidden) != 0L
          _item = ConversationEntity(_tmpId,_tmpCharacterCardId,_tmpCreatedAt,_tmpLastActiveAt,_tmpOperatorId,_tmpTitle,_tmpUnreadCount,_tmpPinnedAt,_tmpHidden)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeById(id: String): Flow<ConversationEntity?> {
    val _sql: String = "SELECT * FROM conversation WHERE id = ?"
    return createFlow(__db, false, arrayOf("conversation")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCharacterCardId: Int = getColumnIndexOrThrow(_stmt, "characterCardId")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfLastActiveAt: Int = getColumnIndexOrThrow(_stmt, "lastActiveAt")
        val _columnIndexOfOperatorId: Int = getColumnIndexOrThrow(_stmt, "operatorId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfUnreadCount: Int = getColumnIndexOrThrow(_stmt, "unreadCount")
        val _columnIndexOfPinnedAt: Int = getColumnIndexOrThrow(_stmt, "pinnedAt")
        val _columnIndexOfHidden: Int = getColumnIndexOrThrow(_stmt, "hidden")
        val _result: ConversationEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpCharacterCardId: String?
          if (_stmt.isNull(_columnIndexOfCharacterCardId)) {
            _tmpCharacterCardId = null
          } else {
            _tmpCharacterCardId = _stmt.getText(_columnIndexOfCharacterCardId)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpLastActiveAt: Long
          _tmpLastActiveAt = _stmt.getLong(_columnIndexOfLastActiveAt)
          val _tmpOperatorId: String?
          if (_stmt.isNull(_columnIndexOfOperatorId)) {
            _tmpOperatorId = null
          } else {
            _tmpOperatorId = _stmt.getText(_columnIndexOfOperatorId)
          }
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpUnreadCount: Int
          _tmpUnreadCount = _stmt.getLong(_columnIndexOfUnreadCount).toInt()
          val _tmpPinnedAt: Long
          _tmpPinnedAt = _stmt.getLong(_columnIndexOfPinnedAt)
          val _tmpHidden: Boolean
          _tmpHidden = _stmt.getLong(_columnIndexOfHidden) != 0L
          _result = ConversationEntity(_tmpId,_tmpCharacterCardId,_tmpCreatedAt,_tmpLastActiveAt,_tmpOperatorId,_tmpTitle,_tmpUnreadCount,_tmpPinnedAt,_tmpHidden)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun latestForOperator(operatorId: String): ConversationEntity? {
    val _sql: String = "SELECT * FROM conversation WHERE operatorId = ? ORDER BY lastActiveAt DESC LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, operatorId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCharacterCardId: Int = getColumnIndexOrThrow(_stmt, "characterCardId")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfLastActiveAt: Int = getColumnIndexOrThrow(_stmt, "lastActiveAt")
        val _columnIndexOfOperatorId: Int = getColumnIndexOrThrow(_stmt, "operatorId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfUnreadCount: Int = getColumnIndexOrThrow(_stmt, "unreadCount")
        val _columnIndexOfPinnedAt: Int = getColumnIndexOrThrow(_stmt, "pinnedAt")
        val _columnIndexOfHidden: Int = getColumnIndexOrThrow(_stmt, "hidden")
        val _result: ConversationEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpCharacterCardId: String?
          if (_stmt.isNull(_columnIndexOfCharacterCardId)) {
            _tmpCharacterCardId = null
          } else {
            _tmpCharacterCardId = _stmt.getText(_columnIndexOfCharacterCardId)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpLastActiveAt: Long
          _tmpLastActiveAt = _stmt.getLong(_columnIndexOfLastActiveAt)
          val _tmpOperatorId: String?
          if (_stmt.isNull(_columnIndexOfOperatorId)) {
            _tmpOperatorId = null
          } else {
            _tmpOperatorId = _stmt.getText(_columnIndexOfOperatorId)
          }
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpUnreadCount: Int
          _tmpUnreadCount = _stmt.getLong(_columnIndexOfUnreadCount).toInt()
          val _tmpPinnedAt: Long
          _tmpPinnedAt = _stmt.getLong(_columnIndexOfPinnedAt)
          val _tmpHidden: Boolean
          _tmpHidden = _stmt.getLong(_columnIndexOfHidden) != 0L
          _result = ConversationEntity(_tmpId,_tmpCharacterCardId,_tmpCreatedAt,_tmpLastActiveAt,_tmpOperatorId,_tmpTitle,_tmpUnreadCount,_tmpPinnedAt,_tmpHidden)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeSummaries(): Flow<List<ConversationRow>> {
    val _sql: String = """
        |
        |        SELECT c.id AS id, c.operatorId AS operatorId, c.title AS title,
        |               c.lastActiveAt AS lastActiveAt, c.unreadCount AS unreadCount,
        |               c.pinnedAt AS pinnedAt, c.hidden AS hidden,
        |               o.nameCn AS operatorName, o.selectedAvatar AS avatarPath,
        |               cc.name AS cardName,
        |               (SELECT m.content FROM message m
        |                 WHERE m.conversationId = c.id AND m.isDeleted = 0
        |                 ORDER BY m.createdAt DESC, m.rowid DESC LIMIT 1) AS lastText
        |        FROM conversation c
        |        LEFT JOIN operator o ON o.entityId = c.operatorId
        |        LEFT JOIN character_card cc ON cc.id = c.characterCardId
        |        WHERE c.hidden = 0
        |          AND (c.operatorId IS NULL OR c.operatorId <> 'Doctor')
        |          AND EXISTS (SELECT 1 FROM message m2 WHERE m2.conversationId = c.id)
        |        ORDER BY CASE WHEN c.pinnedAt > 0 THEN 0 ELSE 1 END,
        |                 c.pinnedAt DESC,
        |                 c.lastActiveAt DESC
        |        
        """.trimMargin()
    return createFlow(__db, false, arrayOf("message", "conversation", "operator", "character_card")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = 0
        val _columnIndexOfOperatorId: Int = 1
        val _columnIndexOfTitle: Int = 2
        val _columnIndexOfLastActiveAt: Int = 3
        val _columnIndexOfUnreadCount: Int = 4
        val _columnIndexOfPinnedAt: Int = 5
        val _columnIndexOfHidden: Int = 6
        val _columnIndexOfOperatorName: Int = 7
        val _columnIndexOfAvatarPath: Int = 8
        val _columnIndexOfCardName: Int = 9
        val _columnIndexOfLastText: Int = 10
        val _result: MutableList<ConversationRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: ConversationRow
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpOperatorId: String?
          if (_stmt.isNull(_columnIndexOfOperatorId)) {
            _tmpOperatorId = null
          } else {
            _tmpOperatorId = _stmt.getText(_columnIndexOfOperatorId)
          }
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpLastActiveAt: Long
          _tmpLastActiveAt = _stmt.getLong(_columnIndexOfLastActiveAt)
          val _tmpUnreadCount: Int
          _tmpUnreadCount = _stmt.getLong(_columnIndexOfUnreadCount).toInt()
          val _tmpPinnedAt: Long
          _tmpPinnedAt = _stmt.getLong(_columnIndexOfPinnedAt)
          val _tmpHidden: Boolean
          _tmpHidden = _stmt.getLong(_columnIndexOfHidden) != 0L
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
          val _tmpCardName: String?
          if (_stmt.isNull(_columnIndexOfCardName)) {
            _tmpCardName = null
          } else {
            _tmpCardName = _stmt.getText(_columnIndexOfCardName)
          }
          val _tmpLastText: String?
          if (_stmt.isNull(_columnIndexOfLastText)) {
            _tmpLastText = null
          } else {
            _tmpLastText = _stmt.getText(_columnIndexOfLastText)
          }
          _item = ConversationRow(_tmpId,_tmpOperatorId,_tmpTitle,_tmpLastActiveAt,_tmpOperatorName,_tmpAvatarPath,_tmpCardName,_tmpLastText,_tmpUnreadCount,_tmpPinnedAt,_tmpHidden)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun listForOperator(operatorId: String): List<ConversationEntity> {
    val _sql: String = "SELECT * FROM conversation WHERE operatorId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, operatorId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCharacterCardId: Int = getColumnIndexOrThrow(_stmt, "characterCardId")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfLastActiveAt: Int = getColumnIndexOrThrow(_stmt, "lastActiveAt")
        val _columnIndexOfOperatorId: Int = getColumnIndexOrThrow(_stmt, "operatorId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfUnreadCount: Int = getColumnIndexOrThrow(_stmt, "unreadCount")
        val _columnIndexOfPinnedAt: Int = getColumnIndexOrThrow(_stmt, "pinnedAt")
        val _columnIndexOfHidden: Int = getColumnIndexOrThrow(_stmt, "hidden")
        val _result: MutableList<ConversationEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ConversationEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpCharacterCardId: String?
          if (_stmt.isNull(_columnIndexOfCharacterCardId)) {
            _tmpCharacterCardId = null
          } else {
            _tmpCharacterCardId = _stmt.getText(_columnIndexOfCharacterCardId)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpLastActiveAt: Long
          _tmpLastActiveAt = _stmt.getLong(_columnIndexOfLastActiveAt)
          val _tmpOperatorId: String?
          if (_stmt.isNull(_columnIndexOfOperatorId)) {
            _tmpOperatorId = null
          } else {
            _tmpOperatorId = _stmt.getText(_columnIndexOfOperatorId)
          }
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpUnreadCount: Int
          _tmpUnreadCount = _stmt.getLong(_columnIndexOfUnreadCount).toInt()
          val _tmpPinnedAt: Long
          _tmpPinnedAt = _stmt.getLong(_columnIndexOfPinnedAt)
          val _tmpHidden: Boolean
          _tmpHidden = _stmt.getLong(_columnIndexOfHidden) != 0L
          _item = ConversationEntity(_tmpId,_tmpCharacterCardId,_tmpCreatedAt,_tmpLastActiveAt,_tmpOperatorId,_tmpTitle,_tmpUnreadCount,_tmpPinnedAt,_tmpHidden)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun touch(id: String, at: Long): Unit {
    val _sql: String = "UPDATE conversation SET lastActiveAt = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, at)
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun markActiveAndUnhide(id: String, at: Long): Unit {
    val _sql: String = "UPDATE conversation SET lastActiveAt = ?, hidden = 0 WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, at)
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun setPinnedAt(id: String, at: Long): Unit {
    val _sql: String = "UPDATE conversation SET pinnedAt = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, at)
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun hide(id: String): Unit {
    val _sql: String = "UPDATE conversation SET hidden = 1 WHERE id = ?"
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

  public override suspend fun incrementUnread(id: String, delta: Int): Unit {
    val _sql: String = "UPDATE conversation SET unreadCount = unreadCount + ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, delta.toLong())
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clearUnread(id: String): Unit {
    val _sql: String = "UPDATE conversation SET unreadCount = 0 WHERE id = ?"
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

  public override suspend fun clearUnreadForOperator(operatorId: String): Unit {
    val _sql: String = "UPDATE conversation SET unreadCount = 0 WHERE operatorId = ?"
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

  public override suspend fun deleteAll(): Unit {
    val _sql: String = "DELETE FROM conversation"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteForOperator(operatorId: String): Int {
    val _sql: String = "DELETE FROM conversation WHERE operatorId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, operatorId)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
