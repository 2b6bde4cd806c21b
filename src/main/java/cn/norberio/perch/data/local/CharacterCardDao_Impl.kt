/*
 * Maps CharacterCardEntity objects to rows of character_card through SQLite statements. The
 * constructor builds one upsert adapter from an INSERT and an UPDATE, and upsert runs it on a
 * write connection inside a transaction. count, first and byId each prepare a read-only query,
 * step once, build at most one value and close the statement in finally. ipTag is the one nullable
 * column, written with bindNull and read back after an isNull check.
 */
package cn.norberio.perch.data.local

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

/**
 * Room implementation of [CharacterCardDao] on the `character_card` table.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class CharacterCardDao_Impl(
  __db: RoomDatabase,
) : CharacterCardDao {
  /**
   * Database whose connections every query and write in this class run on.
   */
  private val __db: RoomDatabase

  /**
   * Holds the insert and update adapters built in init; upsert is its only user.
   */
  private val __upsertAdapterOfCharacterCardEntity: EntityUpsertAdapter<CharacterCardEntity>
  init {
    this.__db = __db
    // Upsert tries the INSERT first and falls back to the UPDATE on a primary key conflict.
    this.__upsertAdapterOfCharacterCardEntity = EntityUpsertAdapter<CharacterCardEntity>(object : EntityInsertAdapter<CharacterCardEntity>() {
      // Placeholders 1 to 10 follow the column list, and bind below must fill them in the same
      // order.
      protected override fun createQuery(): String = "INSERT INTO `character_card` (`id`,`name`,`description`,`personality`,`scenario`,`firstMessage`,`exampleDialogue`,`ipTag`,`sourceFormat`,`createdAt`) VALUES (?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: CharacterCardEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.description)
        statement.bindText(4, entity.personality)
        statement.bindText(5, entity.scenario)
        statement.bindText(6, entity.firstMessage)
        statement.bindText(7, entity.exampleDialogue)
        // A null ipTag is stored as SQL NULL, not as text.
        val _tmpIpTag: String? = entity.ipTag
        if (_tmpIpTag == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpIpTag)
        }
        statement.bindText(9, entity.sourceFormat)
        statement.bindLong(10, entity.createdAt)
      }
    }
    , object : EntityDeleteOrUpdateAdapter<CharacterCardEntity>() {
      // The new id is written at the first placeholder and the matched key at the eleventh; both
      // come from entity.id, so the row keeps its key.
      protected override fun createQuery(): String = "UPDATE `character_card` SET `id` = ?,`name` = ?,`description` = ?,`personality` = ?,`scenario` = ?,`firstMessage` = ?,`exampleDialogue` = ?,`ipTag` = ?,`sourceFormat` = ?,`createdAt` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: CharacterCardEntity) {
        // Binds the same ten values as the INSERT; only the extra WHERE value differs.
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.description)
        statement.bindText(4, entity.personality)
        statement.bindText(5, entity.scenario)
        statement.bindText(6, entity.firstMessage)
        statement.bindText(7, entity.exampleDialogue)
        val _tmpIpTag: String? = entity.ipTag
        if (_tmpIpTag == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpIpTag)
        }
        statement.bindText(9, entity.sourceFormat)
        statement.bindLong(10, entity.createdAt)
        statement.bindText(11, entity.id)
      }
    }
    )
  }

  /**
   * The flags select a write connection and a transaction, so the insert attempt and any update
   * fallback commit together.
   */
  public override suspend fun upsert(entity: CharacterCardEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __upsertAdapterOfCharacterCardEntity.upsert(_connection, entity)
  }

  public override suspend fun count(): Int {
    val _sql: String = "SELECT COUNT(*) FROM character_card"
    // Read-only connection without a transaction; COUNT(*) returns one row even for an empty
    // table, so the result is 0 there.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          // The count comes back as a Long and is narrowed to Int.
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

  public override suspend fun first(): CharacterCardEntity? {
    // Earliest card by createdAt; among equal createdAt values the SQL picks no particular one,
    // and an empty table gives null.
    val _sql: String = "SELECT * FROM character_card ORDER BY createdAt ASC LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Columns are found by name, so the column order of SELECT * does not matter; a missing
        // column throws.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfPersonality: Int = getColumnIndexOrThrow(_stmt, "personality")
        val _columnIndexOfScenario: Int = getColumnIndexOrThrow(_stmt, "scenario")
        val _columnIndexOfFirstMessage: Int = getColumnIndexOrThrow(_stmt, "firstMessage")
        val _columnIndexOfExampleDialogue: Int = getColumnIndexOrThrow(_stmt, "exampleDialogue")
        val _columnIndexOfIpTag: Int = getColumnIndexOrThrow(_stmt, "ipTag")
        val _columnIndexOfSourceFormat: Int = getColumnIndexOrThrow(_stmt, "sourceFormat")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: CharacterCardEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpPersonality: String
          _tmpPersonality = _stmt.getText(_columnIndexOfPersonality)
          val _tmpScenario: String
          _tmpScenario = _stmt.getText(_columnIndexOfScenario)
          val _tmpFirstMessage: String
          _tmpFirstMessage = _stmt.getText(_columnIndexOfFirstMessage)
          val _tmpExampleDialogue: String
          _tmpExampleDialogue = _stmt.getText(_columnIndexOfExampleDialogue)
          // isNull is checked first, so a NULL ipTag reaches the entity as null rather than
          // through getText.
          val _tmpIpTag: String?
          if (_stmt.isNull(_columnIndexOfIpTag)) {
            _tmpIpTag = null
          } else {
            _tmpIpTag = _stmt.getText(_columnIndexOfIpTag)
          }
          val _tmpSourceFormat: String
          _tmpSourceFormat = _stmt.getText(_columnIndexOfSourceFormat)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          // Arguments are positional and must stay in the order of CharacterCardEntity's
          // constructor parameters; swapping two String fields would still compile but store the
          // wrong data.
          _result = CharacterCardEntity(_tmpId,_tmpName,_tmpDescription,_tmpPersonality,_tmpScenario,_tmpFirstMessage,_tmpExampleDialogue,_tmpIpTag,_tmpSourceFormat,_tmpCreatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        // Runs even when a getter throws, so the prepared statement is not left open.
        _stmt.close()
      }
    }
  }

  public override suspend fun byId(id: String): CharacterCardEntity? {
    val _sql: String = "SELECT * FROM character_card WHERE id = ?"
    // Same read-only setup as first; only the first row that step finds is read, and no match
    // gives null.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The id is bound as text to the single placeholder before any column lookup.
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfPersonality: Int = getColumnIndexOrThrow(_stmt, "personality")
        val _columnIndexOfScenario: Int = getColumnIndexOrThrow(_stmt, "scenario")
        val _columnIndexOfFirstMessage: Int = getColumnIndexOrThrow(_stmt, "firstMessage")
        val _columnIndexOfExampleDialogue: Int = getColumnIndexOrThrow(_stmt, "exampleDialogue")
        val _columnIndexOfIpTag: Int = getColumnIndexOrThrow(_stmt, "ipTag")
        val _columnIndexOfSourceFormat: Int = getColumnIndexOrThrow(_stmt, "sourceFormat")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: CharacterCardEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpPersonality: String
          _tmpPersonality = _stmt.getText(_columnIndexOfPersonality)
          val _tmpScenario: String
          _tmpScenario = _stmt.getText(_columnIndexOfScenario)
          val _tmpFirstMessage: String
          _tmpFirstMessage = _stmt.getText(_columnIndexOfFirstMessage)
          val _tmpExampleDialogue: String
          _tmpExampleDialogue = _stmt.getText(_columnIndexOfExampleDialogue)
          val _tmpIpTag: String?
          if (_stmt.isNull(_columnIndexOfIpTag)) {
            _tmpIpTag = null
          } else {
            _tmpIpTag = _stmt.getText(_columnIndexOfIpTag)
          }
          val _tmpSourceFormat: String
          _tmpSourceFormat = _stmt.getText(_columnIndexOfSourceFormat)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _result = CharacterCardEntity(_tmpId,_tmpName,_tmpDescription,_tmpPersonality,_tmpScenario,_tmpFirstMessage,_tmpExampleDialogue,_tmpIpTag,_tmpSourceFormat,_tmpCreatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Lists no converter classes, because every column here binds directly as text or integer.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
