/*
 * Stores and reads CustomOperatorEntity rows in the custom_operator table through Room's
 * connection API, mapping each field to a fixed column. Writes go through one reusable insert
 * adapter inside a write transaction. Reads prepare a SQL statement, resolve column indices by
 * name, step through the rows and rebuild each entity field by field. observeAll wraps that read
 * in a Flow that re-runs whenever custom_operator changes, so upsert and delete results reach its
 * collectors, while allOnce, byId and count are one-shot reads. Every prepared statement is closed
 * in a finally block, so a read or mapping that throws still releases it.
 */
package cn.norberio.perch.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Each method takes its connection from db on each call; the only other member is the insert
 * adapter built once per instance.
 */
@Suppress("ConvertSecondaryConstructorToPrimary", "UNCHECKED_CAST", "REDUNDANT_PROJECTION", "RemoveRedundantQualifierName")
public class CustomOperatorDao_Impl(
  private val db: RoomDatabase,
) : CustomOperatorDao {
  /**
   * Its query and bind must list the same twelve columns in the same order, because bind places
   * values by position 1 to 12.
   */
  private val insertAdapterOfCustomOperatorEntity: EntityInsertAdapter<CustomOperatorEntity> =
      object : EntityInsertAdapter<CustomOperatorEntity>() {
    // OR REPLACE turns the insert into an upsert on the entityId primary key: SQLite removes the
    // conflicting row and inserts the new one, so createdAt and every other column come from the
    // passed entity, not from the stored row.
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `custom_operator` (`entityId`,`nameCn`,`packJson`,`avatarPath`,`replyCount`,`replyCountWeight`,`replyLengthLevel`,`replyLengthWeight`,`initialMood`,`initialStatus`,`createdAt`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)"

    // Positions follow the column list in createQuery; a new column needs a new placeholder there
    // and a matching bind call here.
    protected override fun bind(statement: SQLiteStatement, entity: CustomOperatorEntity) {
      statement.bindText(1, entity.entityId)
      statement.bindText(2, entity.nameCn)
      statement.bindText(3, entity.packJson)
      statement.bindText(4, entity.avatarPath)
      // Ints are stored as SQLite integers through Long and read back with toInt.
      statement.bindLong(5, entity.replyCount.toLong())
      // Floats are widened to Double for REAL storage and narrowed back with toFloat on read, and
      // that round trip is exact, so 0.1f comes back as 0.1f.
      statement.bindDouble(6, entity.replyCountWeight.toDouble())
      statement.bindLong(7, entity.replyLengthLevel.toLong())
      statement.bindDouble(8, entity.replyLengthWeight.toDouble())
      statement.bindText(9, entity.initialMood)
      statement.bindText(10, entity.initialStatus)
      statement.bindLong(11, entity.createdAt)
      statement.bindLong(12, entity.updatedAt)
    }
  }

  /**
   * Runs as a write (read-only false) inside a transaction (true), so the change to
   * custom_operator re-emits any active observeAll Flow.
   */
  public override suspend fun upsert(entity: CustomOperatorEntity): Unit = performSuspending(db, false, true) { _connection ->
    insertAdapterOfCustomOperatorEntity.insert(_connection, entity)
  }

  public override fun observeAll(): Flow<List<CustomOperatorEntity>> {
    // Oldest createdAt first; entityId breaks ties, so rows with equal createdAt keep a stable
    // order between emissions.
    val _sql: String = "SELECT * FROM custom_operator ORDER BY createdAt ASC, entityId ASC"
    // Watches only the custom_operator table. Each committed change to it reruns this block and
    // emits a fresh list, and the block is not run inside a transaction.
    return createFlow(db, false, arrayOf("custom_operator")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indices are looked up by name rather than assumed from SELECT *, so a missing column
        // throws here instead of reading the wrong field.
        val _columnIndexOfEntityId: Int = getColumnIndexOrThrow(_stmt, "entityId")
        val _columnIndexOfNameCn: Int = getColumnIndexOrThrow(_stmt, "nameCn")
        val _columnIndexOfPackJson: Int = getColumnIndexOrThrow(_stmt, "packJson")
        val _columnIndexOfAvatarPath: Int = getColumnIndexOrThrow(_stmt, "avatarPath")
        val _columnIndexOfReplyCount: Int = getColumnIndexOrThrow(_stmt, "replyCount")
        val _columnIndexOfReplyCountWeight: Int = getColumnIndexOrThrow(_stmt, "replyCountWeight")
        val _columnIndexOfReplyLengthLevel: Int = getColumnIndexOrThrow(_stmt, "replyLengthLevel")
        val _columnIndexOfReplyLengthWeight: Int = getColumnIndexOrThrow(_stmt, "replyLengthWeight")
        val _columnIndexOfInitialMood: Int = getColumnIndexOrThrow(_stmt, "initialMood")
        val _columnIndexOfInitialStatus: Int = getColumnIndexOrThrow(_stmt, "initialStatus")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<CustomOperatorEntity> = mutableListOf()
        // Each step moves to the next row; an empty table yields an empty list, never null.
        while (_stmt.step()) {
          val _item: CustomOperatorEntity
          val _tmpEntityId: String
          _tmpEntityId = _stmt.getText(_columnIndexOfEntityId)
          val _tmpNameCn: String
          _tmpNameCn = _stmt.getText(_columnIndexOfNameCn)
          val _tmpPackJson: String
          _tmpPackJson = _stmt.getText(_columnIndexOfPackJson)
          val _tmpAvatarPath: String
          _tmpAvatarPath = _stmt.getText(_columnIndexOfAvatarPath)
          val _tmpReplyCount: Int
          // toInt keeps only the low 32 bits of the stored Long, so a value outside Int range
          // would not come back unchanged.
          _tmpReplyCount = _stmt.getLong(_columnIndexOfReplyCount).toInt()
          val _tmpReplyCountWeight: Float
          _tmpReplyCountWeight = _stmt.getDouble(_columnIndexOfReplyCountWeight).toFloat()
          val _tmpReplyLengthLevel: Int
          _tmpReplyLengthLevel = _stmt.getLong(_columnIndexOfReplyLengthLevel).toInt()
          val _tmpReplyLengthWeight: Float
          _tmpReplyLengthWeight = _stmt.getDouble(_columnIndexOfReplyLengthWeight).toFloat()
          val _tmpInitialMood: String
          _tmpInitialMood = _stmt.getText(_columnIndexOfInitialMood)
          val _tmpInitialStatus: String
          _tmpInitialStatus = _stmt.getText(_columnIndexOfInitialStatus)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          // Arguments are positional and must follow the constructor order of
          // CustomOperatorEntity.
          _item = CustomOperatorEntity(_tmpEntityId,_tmpNameCn,_tmpPackJson,_tmpAvatarPath,_tmpReplyCount,_tmpReplyCountWeight,_tmpReplyLengthLevel,_tmpReplyLengthWeight,_tmpInitialMood,_tmpInitialStatus,_tmpCreatedAt,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same query and mapping as observeAll, but run once as a read-only, non-transactional call, so
   * later changes are not reflected in the returned list.
   */
  public override suspend fun allOnce(): List<CustomOperatorEntity> {
    val _sql: String = "SELECT * FROM custom_operator ORDER BY createdAt ASC, entityId ASC"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfEntityId: Int = getColumnIndexOrThrow(_stmt, "entityId")
        val _columnIndexOfNameCn: Int = getColumnIndexOrThrow(_stmt, "nameCn")
        val _columnIndexOfPackJson: Int = getColumnIndexOrThrow(_stmt, "packJson")
        val _columnIndexOfAvatarPath: Int = getColumnIndexOrThrow(_stmt, "avatarPath")
        val _columnIndexOfReplyCount: Int = getColumnIndexOrThrow(_stmt, "replyCount")
        val _columnIndexOfReplyCountWeight: Int = getColumnIndexOrThrow(_stmt, "replyCountWeight")
        val _columnIndexOfReplyLengthLevel: Int = getColumnIndexOrThrow(_stmt, "replyLengthLevel")
        val _columnIndexOfReplyLengthWeight: Int = getColumnIndexOrThrow(_stmt, "replyLengthWeight")
        val _columnIndexOfInitialMood: Int = getColumnIndexOrThrow(_stmt, "initialMood")
        val _columnIndexOfInitialStatus: Int = getColumnIndexOrThrow(_stmt, "initialStatus")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<CustomOperatorEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CustomOperatorEntity
          val _tmpEntityId: String
          _tmpEntityId = _stmt.getText(_columnIndexOfEntityId)
          val _tmpNameCn: String
          _tmpNameCn = _stmt.getText(_columnIndexOfNameCn)
          val _tmpPackJson: String
          _tmpPackJson = _stmt.getText(_columnIndexOfPackJson)
          val _tmpAvatarPath: String
          _tmpAvatarPath = _stmt.getText(_columnIndexOfAvatarPath)
          val _tmpReplyCount: Int
          _tmpReplyCount = _stmt.getLong(_columnIndexOfReplyCount).toInt()
          val _tmpReplyCountWeight: Float
          _tmpReplyCountWeight = _stmt.getDouble(_columnIndexOfReplyCountWeight).toFloat()
          val _tmpReplyLengthLevel: Int
          _tmpReplyLengthLevel = _stmt.getLong(_columnIndexOfReplyLengthLevel).toInt()
          val _tmpReplyLengthWeight: Float
          _tmpReplyLengthWeight = _stmt.getDouble(_columnIndexOfReplyLengthWeight).toFloat()
          val _tmpInitialMood: String
          _tmpInitialMood = _stmt.getText(_columnIndexOfInitialMood)
          val _tmpInitialStatus: String
          _tmpInitialStatus = _stmt.getText(_columnIndexOfInitialStatus)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item = CustomOperatorEntity(_tmpEntityId,_tmpNameCn,_tmpPackJson,_tmpAvatarPath,_tmpReplyCount,_tmpReplyCountWeight,_tmpReplyLengthLevel,_tmpReplyLengthWeight,_tmpInitialMood,_tmpInitialStatus,_tmpCreatedAt,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * entityId is the primary key, so at most one row matches; an unknown id returns null rather
   * than throwing.
   */
  public override suspend fun byId(id: String): CustomOperatorEntity? {
    val _sql: String = "SELECT * FROM custom_operator WHERE entityId = ?"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The id is bound as a parameter at position 1, not spliced into the SQL text.
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfEntityId: Int = getColumnIndexOrThrow(_stmt, "entityId")
        val _columnIndexOfNameCn: Int = getColumnIndexOrThrow(_stmt, "nameCn")
        val _columnIndexOfPackJson: Int = getColumnIndexOrThrow(_stmt, "packJson")
        val _columnIndexOfAvatarPath: Int = getColumnIndexOrThrow(_stmt, "avatarPath")
        val _columnIndexOfReplyCount: Int = getColumnIndexOrThrow(_stmt, "replyCount")
        val _columnIndexOfReplyCountWeight: Int = getColumnIndexOrThrow(_stmt, "replyCountWeight")
        val _columnIndexOfReplyLengthLevel: Int = getColumnIndexOrThrow(_stmt, "replyLengthLevel")
        val _columnIndexOfReplyLengthWeight: Int = getColumnIndexOrThrow(_stmt, "replyLengthWeight")
        val _columnIndexOfInitialMood: Int = getColumnIndexOrThrow(_stmt, "initialMood")
        val _columnIndexOfInitialStatus: Int = getColumnIndexOrThrow(_stmt, "initialStatus")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: CustomOperatorEntity?
        if (_stmt.step()) {
          val _tmpEntityId: String
          _tmpEntityId = _stmt.getText(_columnIndexOfEntityId)
          val _tmpNameCn: String
          _tmpNameCn = _stmt.getText(_columnIndexOfNameCn)
          val _tmpPackJson: String
          _tmpPackJson = _stmt.getText(_columnIndexOfPackJson)
          val _tmpAvatarPath: String
          _tmpAvatarPath = _stmt.getText(_columnIndexOfAvatarPath)
          val _tmpReplyCount: Int
          _tmpReplyCount = _stmt.getLong(_columnIndexOfReplyCount).toInt()
          val _tmpReplyCountWeight: Float
          _tmpReplyCountWeight = _stmt.getDouble(_columnIndexOfReplyCountWeight).toFloat()
          val _tmpReplyLengthLevel: Int
          _tmpReplyLengthLevel = _stmt.getLong(_columnIndexOfReplyLengthLevel).toInt()
          val _tmpReplyLengthWeight: Float
          _tmpReplyLengthWeight = _stmt.getDouble(_columnIndexOfReplyLengthWeight).toFloat()
          val _tmpInitialMood: String
          _tmpInitialMood = _stmt.getText(_columnIndexOfInitialMood)
          val _tmpInitialStatus: String
          _tmpInitialStatus = _stmt.getText(_columnIndexOfInitialStatus)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _result = CustomOperatorEntity(_tmpEntityId,_tmpNameCn,_tmpPackJson,_tmpAvatarPath,_tmpReplyCount,_tmpReplyCountWeight,_tmpReplyLengthLevel,_tmpReplyLengthWeight,_tmpInitialMood,_tmpInitialStatus,_tmpCreatedAt,_tmpUpdatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun count(): Int {
    val _sql: String = "SELECT COUNT(*) FROM custom_operator"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // COUNT(*) returns exactly one row, holding 0 for an empty table; the else branch yields 0
        // if no row comes back.
        if (_stmt.step()) {
          val _tmp: Int
          // The count arrives as Long in column 0 and is narrowed to Int.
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
   * Returns the number of rows removed: 1 when the id existed, 0 otherwise, since entityId is
   * unique.
   */
  public override suspend fun delete(id: String): Int {
    val _sql: String = "DELETE FROM custom_operator WHERE entityId = ?"
    // Runs as a write inside a transaction, so a successful delete re-emits observeAll for its
    // collectors.
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        // The DELETE produces no result rows, so the return value of step is not needed.
        _stmt.step()
        // Asked on the same connection right after the step, so SQLite's change count reflects
        // this DELETE.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Empty because every column binds directly as text, integer or real, without a type
     * converter.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
