/*
 * Stores and reads operator records in the SQLite table `operator` and implements OperatorDao on
 * top of a Room database. The init block builds two adapters once: one holds the INSERT OR REPLACE
 * statement and one holds the UPDATE OR ABORT statement, and each binds entity fields to 1-based
 * parameters. The write methods run those adapters inside write transactions. Each read method
 * prepares a statement on the connection Room supplies, finds the column indexes, steps through
 * the rows and builds OperatorEntity or OperatorSearchRow objects, closing the statement in a
 * finally block. Booleans are stored as 1/0 and floats as doubles, and several query filters
 * compare against exactly those stored forms.
 */
package cn.norberio.perch.data.local

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Implements OperatorDao for one RoomDatabase instance. Every method reaches SQLite only through
 * the connection handed over by performSuspending or createFlow, so the class holds no connection
 * or statement between calls. The suppressions cover the underscore-prefixed locals and the unused
 * temporaries the mapping code declares.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName", "RemoveRedundantQualifierName", "UNUSED_VARIABLE")
public class OperatorDao_Impl(
  __db: RoomDatabase,
) : OperatorDao {
  /**
   * Database passed to every performSuspending and createFlow call. It supplies connections and
   * transactions, and it reports table invalidations to the observing flows.
   */
  private val __db: RoomDatabase

  /**
   * Built once and reused by upsert and upsertAll. It owns the insert SQL text and the mapping
   * from OperatorEntity fields to its 25 parameters.
   */
  private val __insertAdapterOfOperatorEntity: EntityInsertAdapter<OperatorEntity>

  /**
   * Built once and used only by update. It owns the UPDATE SQL and binds 26 parameters: the 25
   * column values plus the entityId for the WHERE clause.
   */
  private val __updateAdapterOfOperatorEntity: EntityDeleteOrUpdateAdapter<OperatorEntity>
  /**
   * Assigns the database before building the adapters. The adapters are anonymous objects whose
   * SQL and bind logic do not touch __db, so this order only keeps every field set before any
   * method can run.
   */
  init {
    this.__db = __db
    // When the new row clashes with an existing row on a uniqueness constraint, OR REPLACE makes
    // SQLite delete the clashing row and insert this one. Upserts therefore overwrite every
    // column, and any column left null in the entity becomes NULL in the stored row rather than
    // keeping its old value.
    this.__insertAdapterOfOperatorEntity = object : EntityInsertAdapter<OperatorEntity>() {
      // The 25 placeholders follow the column list left to right. The bind method below must use
      // the same numbering: placeholder n takes the nth listed column. Adding a column means
      // extending the column list, the VALUES placeholders and bind together.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `operator` (`entityId`,`nameCn`,`nameEn`,`race`,`operatorClass`,`branch`,`faction`,`avatarPath`,`imagePaths`,`packJson`,`userEdited`,`updatedAt`,`packJsonBackup`,`selectedSkin`,`skinImages`,`avatarPaths`,`selectedAvatar`,`timeMode`,`customTime`,`replyCount`,`replyCountWeight`,`replyLengthLevel`,`replyLengthWeight`,`isCustom`,`selectedPortrait`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Parameter indexes are 1-based. Non-null Kotlin Strings go straight to bindText, while each
      // nullable field is checked first so that a Kotlin null becomes an SQL NULL through
      // bindNull.
      protected override fun bind(statement: SQLiteStatement, entity: OperatorEntity) {
        statement.bindText(1, entity.entityId)
        statement.bindText(2, entity.nameCn)
        statement.bindText(3, entity.nameEn)
        statement.bindText(4, entity.race)
        statement.bindText(5, entity.operatorClass)
        statement.bindText(6, entity.branch)
        statement.bindText(7, entity.faction)
        // Copying the nullable property into a local lets the null check and the bindText call see
        // the same value, and it smart-casts that value to String for the else branch.
        val _tmpAvatarPath: String? = entity.avatarPath
        if (_tmpAvatarPath == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpAvatarPath)
        }
        // imagePaths and packJson are non-null in the entity and are bound without a null check.
        // The read paths likewise fetch them with getText and no isNull guard.
        statement.bindText(9, entity.imagePaths)
        statement.bindText(10, entity.packJson)
        // SQLite has no boolean type, so userEdited is stored as 1 for true and 0 for false.
        // editedIds depends on this when it selects `userEdited = 1`.
        val _tmp: Int = if (entity.userEdited) 1 else 0
        statement.bindLong(11, _tmp.toLong())
        // updatedAt is already a Long and is stored as an SQLite integer without conversion.
        statement.bindLong(12, entity.updatedAt)
        val _tmpPackJsonBackup: String? = entity.packJsonBackup
        if (_tmpPackJsonBackup == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpPackJsonBackup)
        }
        val _tmpSelectedSkin: String? = entity.selectedSkin
        if (_tmpSelectedSkin == null) {
          statement.bindNull(14)
        } else {
          statement.bindText(14, _tmpSelectedSkin)
        }
        val _tmpSkinImages: String? = entity.skinImages
        if (_tmpSkinImages == null) {
          statement.bindNull(15)
        } else {
          statement.bindText(15, _tmpSkinImages)
        }
        val _tmpAvatarPaths: String? = entity.avatarPaths
        if (_tmpAvatarPaths == null) {
          statement.bindNull(16)
        } else {
          statement.bindText(16, _tmpAvatarPaths)
        }
        val _tmpSelectedAvatar: String? = entity.selectedAvatar
        if (_tmpSelectedAvatar == null) {
          statement.bindNull(17)
        } else {
          statement.bindText(17, _tmpSelectedAvatar)
        }
        val _tmpTimeMode: String? = entity.timeMode
        if (_tmpTimeMode == null) {
          statement.bindNull(18)
        } else {
          statement.bindText(18, _tmpTimeMode)
        }
        val _tmpCustomTime: String? = entity.customTime
        if (_tmpCustomTime == null) {
          statement.bindNull(19)
        } else {
          statement.bindText(19, _tmpCustomTime)
        }
        // replyCount and replyLengthLevel are Ints widened to Long for bindLong. The read paths
        // narrow them back with toInt, which gives back the same value for anything that started
        // as an Int.
        statement.bindLong(20, entity.replyCount.toLong())
        // Float weights are widened to Double for bindDouble. Reading back with toFloat restores
        // the original Float exactly, because every Float has an exact Double form.
        statement.bindDouble(21, entity.replyCountWeight.toDouble())
        statement.bindLong(22, entity.replyLengthLevel.toLong())
        statement.bindDouble(23, entity.replyLengthWeight.toDouble())
        // isCustom is stored as 1 or 0. builtinIds, builtinCount, customOperators and
        // deleteCustomById all compare against these literals, so any other stored value would
        // fall into neither the built-in group nor the custom group.
        val _tmp_1: Int = if (entity.isCustom) 1 else 0
        statement.bindLong(24, _tmp_1.toLong())
        // selectedPortrait is the last column, at parameter 25. It follows the same
        // null-to-bindNull rule as the other optional text fields.
        val _tmpSelectedPortrait: String? = entity.selectedPortrait
        if (_tmpSelectedPortrait == null) {
          statement.bindNull(25)
        } else {
          statement.bindText(25, _tmpSelectedPortrait)
        }
      }
    }
    // Updates one existing row matched by entityId. OR ABORT makes a constraint violation fail
    // this statement and raise an error instead of replacing rows. If no row has that entityId,
    // nothing changes and the count is 0.
    this.__updateAdapterOfOperatorEntity = object : EntityDeleteOrUpdateAdapter<OperatorEntity>() {
      // The SET list rewrites entityId as well. Both the SET value and the WHERE value come from
      // the same entity, so the key never changes through this path, and the row is found by the
      // entity's current id.
      protected override fun createQuery(): String = "UPDATE OR ABORT `operator` SET `entityId` = ?,`nameCn` = ?,`nameEn` = ?,`race` = ?,`operatorClass` = ?,`branch` = ?,`faction` = ?,`avatarPath` = ?,`imagePaths` = ?,`packJson` = ?,`userEdited` = ?,`updatedAt` = ?,`packJsonBackup` = ?,`selectedSkin` = ?,`skinImages` = ?,`avatarPaths` = ?,`selectedAvatar` = ?,`timeMode` = ?,`customTime` = ?,`replyCount` = ?,`replyCountWeight` = ?,`replyLengthLevel` = ?,`replyLengthWeight` = ?,`isCustom` = ?,`selectedPortrait` = ? WHERE `entityId` = ?"

      // Binding follows the insert adapter's order for parameters 1 to 25, so the two bind bodies
      // must change together. The only difference is parameter 26.
      protected override fun bind(statement: SQLiteStatement, entity: OperatorEntity) {
        statement.bindText(1, entity.entityId)
        statement.bindText(2, entity.nameCn)
        statement.bindText(3, entity.nameEn)
        statement.bindText(4, entity.race)
        statement.bindText(5, entity.operatorClass)
        statement.bindText(6, entity.branch)
        statement.bindText(7, entity.faction)
        val _tmpAvatarPath: String? = entity.avatarPath
        if (_tmpAvatarPath == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpAvatarPath)
        }
        statement.bindText(9, entity.imagePaths)
        statement.bindText(10, entity.packJson)
        val _tmp: Int = if (entity.userEdited) 1 else 0
        statement.bindLong(11, _tmp.toLong())
        statement.bindLong(12, entity.updatedAt)
        val _tmpPackJsonBackup: String? = entity.packJsonBackup
        if (_tmpPackJsonBackup == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpPackJsonBackup)
        }
        val _tmpSelectedSkin: String? = entity.selectedSkin
        if (_tmpSelectedSkin == null) {
          statement.bindNull(14)
        } else {
          statement.bindText(14, _tmpSelectedSkin)
        }
        val _tmpSkinImages: String? = entity.skinImages
        if (_tmpSkinImages == null) {
          statement.bindNull(15)
        } else {
          statement.bindText(15, _tmpSkinImages)
        }
        val _tmpAvatarPaths: String? = entity.avatarPaths
        if (_tmpAvatarPaths == null) {
          statement.bindNull(16)
        } else {
          statement.bindText(16, _tmpAvatarPaths)
        }
        val _tmpSelectedAvatar: String? = entity.selectedAvatar
        if (_tmpSelectedAvatar == null) {
          statement.bindNull(17)
        } else {
          statement.bindText(17, _tmpSelectedAvatar)
        }
        val _tmpTimeMode: String? = entity.timeMode
        if (_tmpTimeMode == null) {
          statement.bindNull(18)
        } else {
          statement.bindText(18, _tmpTimeMode)
        }
        val _tmpCustomTime: String? = entity.customTime
        if (_tmpCustomTime == null) {
          statement.bindNull(19)
        } else {
          statement.bindText(19, _tmpCustomTime)
        }
        statement.bindLong(20, entity.replyCount.toLong())
        statement.bindDouble(21, entity.replyCountWeight.toDouble())
        statement.bindLong(22, entity.replyLengthLevel.toLong())
        statement.bindDouble(23, entity.replyLengthWeight.toDouble())
        val _tmp_1: Int = if (entity.isCustom) 1 else 0
        statement.bindLong(24, _tmp_1.toLong())
        val _tmpSelectedPortrait: String? = entity.selectedPortrait
        if (_tmpSelectedPortrait == null) {
          statement.bindNull(25)
        } else {
          statement.bindText(25, _tmpSelectedPortrait)
        }
        // Parameter 26 feeds `WHERE entityId = ?` and picks which row the SET values replace.
        statement.bindText(26, entity.entityId)
      }
    }
  }

  /**
   * performSuspending is called with isReadOnly false and inTransaction true, so all items are
   * inserted inside one write transaction. If any insert throws, the transaction is rolled back
   * and none of the batch remains. An empty list inserts nothing.
   */
  public override suspend fun upsertAll(items: List<OperatorEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfOperatorEntity.insert(_connection, items)
  }

  /**
   * Same replace-on-conflict insert as upsertAll for a single entity, also run inside a write
   * transaction.
   */
  public override suspend fun upsert(item: OperatorEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfOperatorEntity.insert(_connection, item)
  }

  /**
   * Returns how many rows the UPDATE changed: 1 when a row with the entity's entityId exists, 0
   * otherwise. Callers can tell from the result whether the row was missing, because this method
   * never inserts.
   */
  public override suspend fun update(entity: OperatorEntity): Int = performSuspending(__db, false, true) { _connection ->
    var _result: Int = 0
    // handle runs the update for this one entity and returns its changed-row count. The count is
    // added to a zero accumulator, so the result is exactly that count.
    _result += __updateAdapterOfOperatorEntity.handle(_connection, entity)
    _result
  }

  /**
   * Emits the full list, with the row whose entityId is 'Doctor' left out, sorted by nameCn.
   * SQLite's default comparison orders text by code points rather than by locale. A fresh list is
   * emitted whenever the `operator` table is reported changed.
   */
  public override fun observeAll(): Flow<List<OperatorEntity>> {
    val _sql: String = "SELECT * FROM operator WHERE entityId <> 'Doctor' ORDER BY nameCn ASC"
    // createFlow re-runs this block on collection and again after each invalidation of the tables
    // named in the array. Any write to `operator`, even to a row this query filters out, therefore
    // causes a new query and a new emission.
    return createFlow(__db, false, arrayOf("operator")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // SELECT * returns columns in table order, so each index is looked up by name instead of
        // assumed. getColumnIndexOrThrow throws if a column is missing, which surfaces a schema
        // mismatch instead of silently reading the wrong data.
        val _columnIndexOfEntityId: Int = getColumnIndexOrThrow(_stmt, "entityId")
        val _columnIndexOfNameCn: Int = getColumnIndexOrThrow(_stmt, "nameCn")
        val _columnIndexOfNameEn: Int = getColumnIndexOrThrow(_stmt, "nameEn")
        val _columnIndexOfRace: Int = getColumnIndexOrThrow(_stmt, "race")
        val _columnIndexOfOperatorClass: Int = getColumnIndexOrThrow(_stmt, "operatorClass")
        val _columnIndexOfBranch: Int = getColumnIndexOrThrow(_stmt, "branch")
        val _columnIndexOfFaction: Int = getColumnIndexOrThrow(_stmt, "faction")
        val _columnIndexOfAvatarPath: Int = getColumnIndexOrThrow(_stmt, "avatarPath")
        val _columnIndexOfImagePaths: Int = getColumnIndexOrThrow(_stmt, "imagePaths")
        val _columnIndexOfPackJson: Int = getColumnIndexOrThrow(_stmt, "packJson")
        val _columnIndexOfUserEdited: Int = getColumnIndexOrThrow(_stmt, "userEdited")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfPackJsonBackup: Int = getColumnIndexOrThrow(_stmt, "packJsonBackup")
        val _columnIndexOfSelectedSkin: Int = getColumnIndexOrThrow(_stmt, "selectedSkin")
        val _columnIndexOfSkinImages: Int = getColumnIndexOrThrow(_stmt, "skinImages")
        val _columnIndexOfAvatarPaths: Int = getColumnIndexOrThrow(_stmt, "avatarPaths")
        val _columnIndexOfSelectedAvatar: Int = getColumnIndexOrThrow(_stmt, "selectedAvatar")
        val _columnIndexOfTimeMode: Int = getColumnIndexOrThrow(_stmt, "timeMode")
        val _columnIndexOfCustomTime: Int = getColumnIndexOrThrow(_stmt, "customTime")
        val _columnIndexOfReplyCount: Int = getColumnIndexOrThrow(_stmt, "replyCount")
        val _columnIndexOfReplyCountWeight: Int = getColumnIndexOrThrow(_stmt, "replyCountWeight")
        val _columnIndexOfReplyLengthLevel: Int = getColumnIndexOrThrow(_stmt, "replyLengthLevel")
        val _columnIndexOfReplyLengthWeight: Int = getColumnIndexOrThrow(_stmt, "replyLengthWeight")
        val _columnIndexOfIsCustom: Int = getColumnIndexOrThrow(_stmt, "isCustom")
        val _columnIndexOfSelectedPortrait: Int = getColumnIndexOrThrow(_stmt, "selectedPortrait")
        // When no row matches, the loop body never runs and an empty list is emitted. The flow
        // never emits null here.
        val _result: MutableList<OperatorEntity> = mutableListOf()
        // step advances to the next row and returns false once the rows are exhausted, which ends
        // the loop.
        while (_stmt.step()) {
          val _item: OperatorEntity
          val _tmpEntityId: String
          // getText is called without an isNull check for the non-null columns. Its result goes
          // into a non-null String, so a NULL stored in such a column would fail here instead of
          // producing a null field.
          _tmpEntityId = _stmt.getText(_columnIndexOfEntityId)
          val _tmpNameCn: String
          _tmpNameCn = _stmt.getText(_columnIndexOfNameCn)
          val _tmpNameEn: String
          _tmpNameEn = _stmt.getText(_columnIndexOfNameEn)
          val _tmpRace: String
          _tmpRace = _stmt.getText(_columnIndexOfRace)
          val _tmpOperatorClass: String
          _tmpOperatorClass = _stmt.getText(_columnIndexOfOperatorClass)
          val _tmpBranch: String
          _tmpBranch = _stmt.getText(_columnIndexOfBranch)
          val _tmpFaction: String
          _tmpFaction = _stmt.getText(_columnIndexOfFaction)
          val _tmpAvatarPath: String?
          if (_stmt.isNull(_columnIndexOfAvatarPath)) {
            _tmpAvatarPath = null
          } else {
            _tmpAvatarPath = _stmt.getText(_columnIndexOfAvatarPath)
          }
          val _tmpImagePaths: String
          _tmpImagePaths = _stmt.getText(_columnIndexOfImagePaths)
          val _tmpPackJson: String
          _tmpPackJson = _stmt.getText(_columnIndexOfPackJson)
          val _tmpUserEdited: Boolean
          val _tmp: Int
          // Any nonzero stored value reads back as true. For example 1 gives true, and so would 2;
          // only 0 gives false. editedIds is stricter and matches only the value 1.
          _tmp = _stmt.getLong(_columnIndexOfUserEdited).toInt()
          _tmpUserEdited = _tmp != 0
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpPackJsonBackup: String?
          if (_stmt.isNull(_columnIndexOfPackJsonBackup)) {
            _tmpPackJsonBackup = null
          } else {
            _tmpPackJsonBackup = _stmt.getText(_columnIndexOfPackJsonBackup)
          }
          val _tmpSelectedSkin: String?
          if (_stmt.isNull(_columnIndexOfSelectedSkin)) {
            _tmpSelectedSkin = null
          } else {
            _tmpSelectedSkin = _stmt.getText(_columnIndexOfSelectedSkin)
          }
          val _tmpSkinImages: String?
          if (_stmt.isNull(_columnIndexOfSkinImages)) {
            _tmpSkinImages = null
          } else {
            _tmpSkinImages = _stmt.getText(_columnIndexOfSkinImages)
          }
          val _tmpAvatarPaths: String?
          if (_stmt.isNull(_columnIndexOfAvatarPaths)) {
            _tmpAvatarPaths = null
          } else {
            _tmpAvatarPaths = _stmt.getText(_columnIndexOfAvatarPaths)
          }
          val _tmpSelectedAvatar: String?
          if (_stmt.isNull(_columnIndexOfSelectedAvatar)) {
            _tmpSelectedAvatar = null
          } else {
            _tmpSelectedAvatar = _stmt.getText(_columnIndexOfSelectedAvatar)
          }
          val _tmpTimeMode: String?
          if (_stmt.isNull(_columnIndexOfTimeMode)) {
            _tmpTimeMode = null
          } else {
            _tmpTimeMode = _stmt.getText(_columnIndexOfTimeMode)
          }
          val _tmpCustomTime: String?
          if (_stmt.isNull(_columnIndexOfCustomTime)) {
            _tmpCustomTime = null
          } else {
            _tmpCustomTime = _stmt.getText(_columnIndexOfCustomTime)
          }
          val _tmpReplyCount: Int
          // toInt keeps only the low 32 bits of the Long. Values written through bind always fit
          // an Int, so they read back unchanged.
          _tmpReplyCount = _stmt.getLong(_columnIndexOfReplyCount).toInt()
          val _tmpReplyCountWeight: Float
          // The Double is narrowed to Float. For values written from a Float this gives back the
          // original value.
          _tmpReplyCountWeight = _stmt.getDouble(_columnIndexOfReplyCountWeight).toFloat()
          val _tmpReplyLengthLevel: Int
          _tmpReplyLengthLevel = _stmt.getLong(_columnIndexOfReplyLengthLevel).toInt()
          val _tmpReplyLengthWeight: Float
          _tmpReplyLengthWeight = _stmt.getDouble(_columnIndexOfReplyLengthWeight).toFloat()
          val _tmpIsCustom: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsCustom).toInt()
          _tmpIsCustom = _tmp_1 != 0
          val _tmpSelectedPortrait: String?
          if (_stmt.isNull(_columnIndexOfSelectedPortrait)) {
            _tmpSelectedPortrait = null
          } else {
            _tmpSelectedPortrait = _stmt.getText(_columnIndexOfSelectedPortrait)
          }
          // Arguments are positional and must follow OperatorEntity's constructor order. The list
          // mirrors the bind order, with entityId first and selectedPortrait last.
          _item = OperatorEntity(_tmpEntityId,_tmpNameCn,_tmpNameEn,_tmpRace,_tmpOperatorClass,_tmpBranch,_tmpFaction,_tmpAvatarPath,_tmpImagePaths,_tmpPackJson,_tmpUserEdited,_tmpUpdatedAt,_tmpPackJsonBackup,_tmpSelectedSkin,_tmpSkinImages,_tmpAvatarPaths,_tmpSelectedAvatar,_tmpTimeMode,_tmpCustomTime,_tmpReplyCount,_tmpReplyCountWeight,_tmpReplyLengthLevel,_tmpReplyLengthWeight,_tmpIsCustom,_tmpSelectedPortrait)
          _result.add(_item)
        }
        _result
      } finally {
        // The statement is closed even when a column lookup or getText throws, so a failed
        // emission does not leave it open on the connection.
        _stmt.close()
      }
    }
  }

  /**
   * Emits the row with the given entityId, or null when none exists. It emits again after any
   * change to the `operator` table, including changes to other rows. Unlike observeAll, this query
   * does not exclude 'Doctor'.
   */
  public override fun observeById(id: String): Flow<OperatorEntity?> {
    val _sql: String = "SELECT * FROM operator WHERE entityId = ?"
    return createFlow(__db, false, arrayOf("operator")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The id is bound as text to the single placeholder. Because it is bound and not
        // concatenated, quotes in the id cannot change the SQL.
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfEntityId: Int = getColumnIndexOrThrow(_stmt, "entityId")
        val _columnIndexOfNameCn: Int = getColumnIndexOrThrow(_stmt, "nameCn")
        val _columnIndexOfNameEn: Int = getColumnIndexOrThrow(_stmt, "nameEn")
        val _columnIndexOfRace: Int = getColumnIndexOrThrow(_stmt, "race")
        val _columnIndexOfOperatorClass: Int = getColumnIndexOrThrow(_stmt, "operatorClass")
        val _columnIndexOfBranch: Int = getColumnIndexOrThrow(_stmt, "branch")
        val _columnIndexOfFaction: Int = getColumnIndexOrThrow(_stmt, "faction")
        val _columnIndexOfAvatarPath: Int = getColumnIndexOrThrow(_stmt, "avatarPath")
        val _columnIndexOfImagePaths: Int = getColumnIndexOrThrow(_stmt, "imagePaths")
        val _columnIndexOfPackJson: Int = getColumnIndexOrThrow(_stmt, "packJson")
        val _columnIndexOfUserEdited: Int = getColumnIndexOrThrow(_stmt, "userEdited")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfPackJsonBackup: Int = getColumnIndexOrThrow(_stmt, "packJsonBackup")
        val _columnIndexOfSelectedSkin: Int = getColumnIndexOrThrow(_stmt, "selectedSkin")
        val _columnIndexOfSkinImages: Int = getColumnIndexOrThrow(_stmt, "skinImages")
        val _columnIndexOfAvatarPaths: Int = getColumnIndexOrThrow(_stmt, "avatarPaths")
        val _columnIndexOfSelectedAvatar: Int = getColumnIndexOrThrow(_stmt, "selectedAvatar")
        val _columnIndexOfTimeMode: Int = getColumnIndexOrThrow(_stmt, "timeMode")
        val _columnIndexOfCustomTime: Int = getColumnIndexOrThrow(_stmt, "customTime")
        val _columnIndexOfReplyCount: Int = getColumnIndexOrThrow(_stmt, "replyCount")
        val _columnIndexOfReplyCountWeight: Int = getColumnIndexOrThrow(_stmt, "replyCountWeight")
        val _columnIndexOfReplyLengthLevel: Int = getColumnIndexOrThrow(_stmt, "replyLengthLevel")
        val _columnIndexOfReplyLengthWeight: Int = getColumnIndexOrThrow(_stmt, "replyLengthWeight")
        val _columnIndexOfIsCustom: Int = getColumnIndexOrThrow(_stmt, "isCustom")
        val _columnIndexOfSelectedPortrait: Int = getColumnIndexOrThrow(_stmt, "selectedPortrait")
        val _result: OperatorEntity?
        if (_stmt.step()) {
          val _tmpEntityId: String
          _tmpEntityId = _stmt.getText(_columnIndexOfEntityId)
          val _tmpNameCn: String
          _tmpNameCn = _stmt.getText(_columnIndexOfNameCn)
          val _tmpNameEn: String
          _tmpNameEn = _stmt.getText(_columnIndexOfNameEn)
          val _tmpRace: String
          _tmpRace = _stmt.getText(_columnIndexOfRace)
          val _tmpOperatorClass: String
          _tmpOperatorClass = _stmt.getText(_columnIndexOfOperatorClass)
          val _tmpBranch: String
          _tmpBranch = _stmt.getText(_columnIndexOfBranch)
          val _tmpFaction: String
          _tmpFaction = _stmt.getText(_columnIndexOfFaction)
          val _tmpAvatarPath: String?
          if (_stmt.isNull(_columnIndexOfAvatarPath)) {
            _tmpAvatarPath = null
          } else {
            _tmpAvatarPath = _stmt.getText(_columnIndexOfAvatarPath)
          }
          val _tmpImagePaths: String
          _tmpImagePaths = _stmt.getText(_columnIndexOfImagePaths)
          val _tmpPackJson: String
          _tmpPackJson = _stmt.getText(_columnIndexOfPackJson)
          val _tmpUserEdited: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfUserEdited).toInt()
          _tmpUserEdited = _tmp != 0
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpPackJsonBackup: String?
          if (_stmt.isNull(_columnIndexOfPackJsonBackup)) {
            _tmpPackJsonBackup = null
          } else {
            _tmpPackJsonBackup = _stmt.getText(_columnIndexOfPackJsonBackup)
          }
          val _tmpSelectedSkin: String?
          if (_stmt.isNull(_columnIndexOfSelectedSkin)) {
            _tmpSelectedSkin = null
          } else {
            _tmpSelectedSkin = _stmt.getText(_columnIndexOfSelectedSkin)
          }
          val _tmpSkinImages: String?
          if (_stmt.isNull(_columnIndexOfSkinImages)) {
            _tmpSkinImages = null
          } else {
            _tmpSkinImages = _stmt.getText(_columnIndexOfSkinImages)
          }
          val _tmpAvatarPaths: String?
          if (_stmt.isNull(_columnIndexOfAvatarPaths)) {
            _tmpAvatarPaths = null
          } else {
            _tmpAvatarPaths = _stmt.getText(_columnIndexOfAvatarPaths)
          }
          val _tmpSelectedAvatar: String?
          if (_stmt.isNull(_columnIndexOfSelectedAvatar)) {
            _tmpSelectedAvatar = null
          } else {
            _tmpSelectedAvatar = _stmt.getText(_columnIndexOfSelectedAvatar)
          }
          val _tmpTimeMode: String?
          if (_stmt.isNull(_columnIndexOfTimeMode)) {
            _tmpTimeMode = null
          } else {
            _tmpTimeMode = _stmt.getText(_columnIndexOfTimeMode)
          }
          val _tmpCustomTime: String?
          if (_stmt.isNull(_columnIndexOfCustomTime)) {
            _tmpCustomTime = null
          } else {
            _tmpCustomTime = _stmt.getText(_columnIndexOfCustomTime)
          }
          val _tmpReplyCount: Int
          _tmpReplyCount = _stmt.getLong(_columnIndexOfReplyCount).toInt()
          val _tmpReplyCountWeight: Float
          _tmpReplyCountWeight = _stmt.getDouble(_columnIndexOfReplyCountWeight).toFloat()
          val _tmpReplyLengthLevel: Int
          _tmpReplyLengthLevel = _stmt.getLong(_columnIndexOfReplyLengthLevel).toInt()
          val _tmpReplyLengthWeight: Float
          _tmpReplyLengthWeight = _stmt.getDouble(_columnIndexOfReplyLengthWeight).toFloat()
          val _tmpIsCustom: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsCustom).toInt()
          _tmpIsCustom = _tmp_1 != 0
          val _tmpSelectedPortrait: String?
          if (_stmt.isNull(_columnIndexOfSelectedPortrait)) {
            _tmpSelectedPortrait = null
          } else {
            _tmpSelectedPortrait = _stmt.getText(_columnIndexOfSelectedPortrait)
          }
          _result = OperatorEntity(_tmpEntityId,_tmpNameCn,_tmpNameEn,_tmpRace,_tmpOperatorClass,_tmpBranch,_tmpFaction,_tmpAvatarPath,_tmpImagePaths,_tmpPackJson,_tmpUserEdited,_tmpUpdatedAt,_tmpPackJsonBackup,_tmpSelectedSkin,_tmpSkinImages,_tmpAvatarPaths,_tmpSelectedAvatar,_tmpTimeMode,_tmpCustomTime,_tmpReplyCount,_tmpReplyCountWeight,_tmpReplyLengthLevel,_tmpReplyLengthWeight,_tmpIsCustom,_tmpSelectedPortrait)
        } else {
          // No matching row yields null rather than an exception.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot version of observeById: it returns the current row or null and does not observe later
   * changes. It also does not exclude 'Doctor'.
   */
  public override suspend fun byId(id: String): OperatorEntity? {
    val _sql: String = "SELECT * FROM operator WHERE entityId = ?"
    // The flags are isReadOnly true and inTransaction false. The query runs on a read connection
    // without opening a transaction, which fits a single SELECT.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfEntityId: Int = getColumnIndexOrThrow(_stmt, "entityId")
        val _columnIndexOfNameCn: Int = getColumnIndexOrThrow(_stmt, "nameCn")
        val _columnIndexOfNameEn: Int = getColumnIndexOrThrow(_stmt, "nameEn")
        val _columnIndexOfRace: Int = getColumnIndexOrThrow(_stmt, "race")
        val _columnIndexOfOperatorClass: Int = getColumnIndexOrThrow(_stmt, "operatorClass")
        val _columnIndexOfBranch: Int = getColumnIndexOrThrow(_stmt, "branch")
        val _columnIndexOfFaction: Int = getColumnIndexOrThrow(_stmt, "faction")
        val _columnIndexOfAvatarPath: Int = getColumnIndexOrThrow(_stmt, "avatarPath")
        val _columnIndexOfImagePaths: Int = getColumnIndexOrThrow(_stmt, "imagePaths")
        val _columnIndexOfPackJson: Int = getColumnIndexOrThrow(_stmt, "packJson")
        val _columnIndexOfUserEdited: Int = getColumnIndexOrThrow(_stmt, "userEdited")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfPackJsonBackup: Int = getColumnIndexOrThrow(_stmt, "packJsonBackup")
        val _columnIndexOfSelectedSkin: Int = getColumnIndexOrThrow(_stmt, "selectedSkin")
        val _columnIndexOfSkinImages: Int = getColumnIndexOrThrow(_stmt, "skinImages")
        val _columnIndexOfAvatarPaths: Int = getColumnIndexOrThrow(_stmt, "avatarPaths")
        val _columnIndexOfSelectedAvatar: Int = getColumnIndexOrThrow(_stmt, "selectedAvatar")
        val _columnIndexOfTimeMode: Int = getColumnIndexOrThrow(_stmt, "timeMode")
        val _columnIndexOfCustomTime: Int = getColumnIndexOrThrow(_stmt, "customTime")
        val _columnIndexOfReplyCount: Int = getColumnIndexOrThrow(_stmt, "replyCount")
        val _columnIndexOfReplyCountWeight: Int = getColumnIndexOrThrow(_stmt, "replyCountWeight")
        val _columnIndexOfReplyLengthLevel: Int = getColumnIndexOrThrow(_stmt, "replyLengthLevel")
        val _columnIndexOfReplyLengthWeight: Int = getColumnIndexOrThrow(_stmt, "replyLengthWeight")
        val _columnIndexOfIsCustom: Int = getColumnIndexOrThrow(_stmt, "isCustom")
        val _columnIndexOfSelectedPortrait: Int = getColumnIndexOrThrow(_stmt, "selectedPortrait")
        val _result: OperatorEntity?
        if (_stmt.step()) {
          val _tmpEntityId: String
          _tmpEntityId = _stmt.getText(_columnIndexOfEntityId)
          val _tmpNameCn: String
          _tmpNameCn = _stmt.getText(_columnIndexOfNameCn)
          val _tmpNameEn: String
          _tmpNameEn = _stmt.getText(_columnIndexOfNameEn)
          val _tmpRace: String
          _tmpRace = _stmt.getText(_columnIndexOfRace)
          val _tmpOperatorClass: String
          _tmpOperatorClass = _stmt.getText(_columnIndexOfOperatorClass)
          val _tmpBranch: String
          _tmpBranch = _stmt.getText(_columnIndexOfBranch)
          val _tmpFaction: String
          _tmpFaction = _stmt.getText(_columnIndexOfFaction)
          val _tmpAvatarPath: String?
          if (_stmt.isNull(_columnIndexOfAvatarPath)) {
            _tmpAvatarPath = null
          } else {
            _tmpAvatarPath = _stmt.getText(_columnIndexOfAvatarPath)
          }
          val _tmpImagePaths: String
          _tmpImagePaths = _stmt.getText(_columnIndexOfImagePaths)
          val _tmpPackJson: String
          _tmpPackJson = _stmt.getText(_columnIndexOfPackJson)
          val _tmpUserEdited: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfUserEdited).toInt()
          _tmpUserEdited = _tmp != 0
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpPackJsonBackup: String?
          if (_stmt.isNull(_columnIndexOfPackJsonBackup)) {
            _tmpPackJsonBackup = null
          } else {
            _tmpPackJsonBackup = _stmt.getText(_columnIndexOfPackJsonBackup)
          }
          val _tmpSelectedSkin: String?
          if (_stmt.isNull(_columnIndexOfSelectedSkin)) {
            _tmpSelectedSkin = null
          } else {
            _tmpSelectedSkin = _stmt.getText(_columnIndexOfSelectedSkin)
          }
          val _tmpSkinImages: String?
          if (_stmt.isNull(_columnIndexOfSkinImages)) {
            _tmpSkinImages = null
          } else {
            _tmpSkinImages = _stmt.getText(_columnIndexOfSkinImages)
          }
          val _tmpAvatarPaths: String?
          if (_stmt.isNull(_columnIndexOfAvatarPaths)) {
            _tmpAvatarPaths = null
          } else {
            _tmpAvatarPaths = _stmt.getText(_columnIndexOfAvatarPaths)
          }
          val _tmpSelectedAvatar: String?
          if (_stmt.isNull(_columnIndexOfSelectedAvatar)) {
            _tmpSelectedAvatar = null
          } else {
            _tmpSelectedAvatar = _stmt.getText(_columnIndexOfSelectedAvatar)
          }
          val _tmpTimeMode: String?
          if (_stmt.isNull(_columnIndexOfTimeMode)) {
            _tmpTimeMode = null
          } else {
            _tmpTimeMode = _stmt.getText(_columnIndexOfTimeMode)
          }
          val _tmpCustomTime: String?
          if (_stmt.isNull(_columnIndexOfCustomTime)) {
            _tmpCustomTime = null
          } else {
            _tmpCustomTime = _stmt.getText(_columnIndexOfCustomTime)
          }
          val _tmpReplyCount: Int
          _tmpReplyCount = _stmt.getLong(_columnIndexOfReplyCount).toInt()
          val _tmpReplyCountWeight: Float
          _tmpReplyCountWeight = _stmt.getDouble(_columnIndexOfReplyCountWeight).toFloat()
          val _tmpReplyLengthLevel: Int
          _tmpReplyLengthLevel = _stmt.getLong(_columnIndexOfReplyLengthLevel).toInt()
          val _tmpReplyLengthWeight: Float
          _tmpReplyLengthWeight = _stmt.getDouble(_columnIndexOfReplyLengthWeight).toFloat()
          val _tmpIsCustom: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsCustom).toInt()
          _tmpIsCustom = _tmp_1 != 0
          val _tmpSelectedPortrait: String?
          if (_stmt.isNull(_columnIndexOfSelectedPortrait)) {
            _tmpSelectedPortrait = null
          } else {
            _tmpSelectedPortrait = _stmt.getText(_columnIndexOfSelectedPortrait)
          }
          _result = OperatorEntity(_tmpEntityId,_tmpNameCn,_tmpNameEn,_tmpRace,_tmpOperatorClass,_tmpBranch,_tmpFaction,_tmpAvatarPath,_tmpImagePaths,_tmpPackJson,_tmpUserEdited,_tmpUpdatedAt,_tmpPackJsonBackup,_tmpSelectedSkin,_tmpSkinImages,_tmpAvatarPaths,_tmpSelectedAvatar,_tmpTimeMode,_tmpCustomTime,_tmpReplyCount,_tmpReplyCountWeight,_tmpReplyLengthLevel,_tmpReplyLengthWeight,_tmpIsCustom,_tmpSelectedPortrait)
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
   * Returns every row, including 'Doctor'. Without ORDER BY, SQLite does not guarantee any row
   * order, so callers needing a stable order must sort the result themselves.
   */
  public override suspend fun allOnce(): List<OperatorEntity> {
    val _sql: String = "SELECT * FROM operator"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfEntityId: Int = getColumnIndexOrThrow(_stmt, "entityId")
        val _columnIndexOfNameCn: Int = getColumnIndexOrThrow(_stmt, "nameCn")
        val _columnIndexOfNameEn: Int = getColumnIndexOrThrow(_stmt, "nameEn")
        val _columnIndexOfRace: Int = getColumnIndexOrThrow(_stmt, "race")
        val _columnIndexOfOperatorClass: Int = getColumnIndexOrThrow(_stmt, "operatorClass")
        val _columnIndexOfBranch: Int = getColumnIndexOrThrow(_stmt, "branch")
        val _columnIndexOfFaction: Int = getColumnIndexOrThrow(_stmt, "faction")
        val _columnIndexOfAvatarPath: Int = getColumnIndexOrThrow(_stmt, "avatarPath")
        val _columnIndexOfImagePaths: Int = getColumnIndexOrThrow(_stmt, "imagePaths")
        val _columnIndexOfPackJson: Int = getColumnIndexOrThrow(_stmt, "packJson")
        val _columnIndexOfUserEdited: Int = getColumnIndexOrThrow(_stmt, "userEdited")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfPackJsonBackup: Int = getColumnIndexOrThrow(_stmt, "packJsonBackup")
        val _columnIndexOfSelectedSkin: Int = getColumnIndexOrThrow(_stmt, "selectedSkin")
        val _columnIndexOfSkinImages: Int = getColumnIndexOrThrow(_stmt, "skinImages")
        val _columnIndexOfAvatarPaths: Int = getColumnIndexOrThrow(_stmt, "avatarPaths")
        val _columnIndexOfSelectedAvatar: Int = getColumnIndexOrThrow(_stmt, "selectedAvatar")
        val _columnIndexOfTimeMode: Int = getColumnIndexOrThrow(_stmt, "timeMode")
        val _columnIndexOfCustomTime: Int = getColumnIndexOrThrow(_stmt, "customTime")
        val _columnIndexOfReplyCount: Int = getColumnIndexOrThrow(_stmt, "replyCount")
        val _columnIndexOfReplyCountWeight: Int = getColumnIndexOrThrow(_stmt, "replyCountWeight")
        val _columnIndexOfReplyLengthLevel: Int = getColumnIndexOrThrow(_stmt, "replyLengthLevel")
        val _columnIndexOfReplyLengthWeight: Int = getColumnIndexOrThrow(_stmt, "replyLengthWeight")
        val _columnIndexOfIsCustom: Int = getColumnIndexOrThrow(_stmt, "isCustom")
        val _columnIndexOfSelectedPortrait: Int = getColumnIndexOrThrow(_stmt, "selectedPortrait")
        val _result: MutableList<OperatorEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: OperatorEntity
          val _tmpEntityId: String
          _tmpEntityId = _stmt.getText(_columnIndexOfEntityId)
          val _tmpNameCn: String
          _tmpNameCn = _stmt.getText(_columnIndexOfNameCn)
          val _tmpNameEn: String
          _tmpNameEn = _stmt.getText(_columnIndexOfNameEn)
          val _tmpRace: String
          _tmpRace = _stmt.getText(_columnIndexOfRace)
          val _tmpOperatorClass: String
          _tmpOperatorClass = _stmt.getText(_columnIndexOfOperatorClass)
          val _tmpBranch: String
          _tmpBranch = _stmt.getText(_columnIndexOfBranch)
          val _tmpFaction: String
          _tmpFaction = _stmt.getText(_columnIndexOfFaction)
          val _tmpAvatarPath: String?
          if (_stmt.isNull(_columnIndexOfAvatarPath)) {
            _tmpAvatarPath = null
          } else {
            _tmpAvatarPath = _stmt.getText(_columnIndexOfAvatarPath)
          }
          val _tmpImagePaths: String
          _tmpImagePaths = _stmt.getText(_columnIndexOfImagePaths)
          val _tmpPackJson: String
          _tmpPackJson = _stmt.getText(_columnIndexOfPackJson)
          val _tmpUserEdited: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfUserEdited).toInt()
          _tmpUserEdited = _tmp != 0
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpPackJsonBackup: String?
          if (_stmt.isNull(_columnIndexOfPackJsonBackup)) {
            _tmpPackJsonBackup = null
          } else {
            _tmpPackJsonBackup = _stmt.getText(_columnIndexOfPackJsonBackup)
          }
          val _tmpSelectedSkin: String?
          if (_stmt.isNull(_columnIndexOfSelectedSkin)) {
            _tmpSelectedSkin = null
          } else {
            _tmpSelectedSkin = _stmt.getText(_columnIndexOfSelectedSkin)
          }
          val _tmpSkinImages: String?
          if (_stmt.isNull(_columnIndexOfSkinImages)) {
            _tmpSkinImages = null
          } else {
            _tmpSkinImages = _stmt.getText(_columnIndexOfSkinImages)
          }
          val _tmpAvatarPaths: String?
          if (_stmt.isNull(_columnIndexOfAvatarPaths)) {
            _tmpAvatarPaths = null
          } else {
            _tmpAvatarPaths = _stmt.getText(_columnIndexOfAvatarPaths)
          }
          val _tmpSelectedAvatar: String?
          if (_stmt.isNull(_columnIndexOfSelectedAvatar)) {
            _tmpSelectedAvatar = null
          } else {
            _tmpSelectedAvatar = _stmt.getText(_columnIndexOfSelectedAvatar)
          }
          val _tmpTimeMode: String?
          if (_stmt.isNull(_columnIndexOfTimeMode)) {
            _tmpTimeMode = null
          } else {
            _tmpTimeMode = _stmt.getText(_columnIndexOfTimeMode)
          }
          val _tmpCustomTime: String?
          if (_stmt.isNull(_columnIndexOfCustomTime)) {
            _tmpCustomTime = null
          } else {
            _tmpCustomTime = _stmt.getText(_columnIndexOfCustomTime)
          }
          val _tmpReplyCount: Int
          _tmpReplyCount = _stmt.getLong(_columnIndexOfReplyCount).toInt()
          val _tmpReplyCountWeight: Float
          _tmpReplyCountWeight = _stmt.getDouble(_columnIndexOfReplyCountWeight).toFloat()
          val _tmpReplyLengthLevel: Int
          _tmpReplyLengthLevel = _stmt.getLong(_columnIndexOfReplyLengthLevel).toInt()
          val _tmpReplyLengthWeight: Float
          _tmpReplyLengthWeight = _stmt.getDouble(_columnIndexOfReplyLengthWeight).toFloat()
          val _tmpIsCustom: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsCustom).toInt()
          _tmpIsCustom = _tmp_1 != 0
          val _tmpSelectedPortrait: String?
          if (_stmt.isNull(_columnIndexOfSelectedPortrait)) {
            _tmpSelectedPortrait = null
          } else {
            _tmpSelectedPortrait = _stmt.getText(_columnIndexOfSelectedPortrait)
          }
          _item = OperatorEntity(_tmpEntityId,_tmpNameCn,_tmpNameEn,_tmpRace,_tmpOperatorClass,_tmpBranch,_tmpFaction,_tmpAvatarPath,_tmpImagePaths,_tmpPackJson,_tmpUserEdited,_tmpUpdatedAt,_tmpPackJsonBackup,_tmpSelectedSkin,_tmpSkinImages,_tmpAvatarPaths,_tmpSelectedAvatar,_tmpTimeMode,_tmpCustomTime,_tmpReplyCount,_tmpReplyCountWeight,_tmpReplyLengthLevel,_tmpReplyLengthWeight,_tmpIsCustom,_tmpSelectedPortrait)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts all rows, including 'Doctor' and both custom and built-in rows.
   */
  public override suspend fun count(): Int {
    val _sql: String = "SELECT COUNT(*) FROM operator"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // COUNT(*) always yields exactly one row, so the else branch that returns 0 is a fallback
        // and does not run for an empty table. An empty table gives the row value 0.
        if (_stmt.step()) {
          val _tmp: Int
          // The lone result column is read by position 0 because the aggregate has no table column
          // name to look up.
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
   * Returns the ids of rows whose userEdited column equals 1, which is how bind stores true. No
   * order is guaranteed.
   */
  public override suspend fun editedIds(): List<String> {
    val _sql: String = "SELECT entityId FROM operator WHERE userEdited = 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          // Only entityId is selected, so it sits at column 0.
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lightweight projection for searching: nine columns instead of the full entity, with 'Doctor'
   * left out and rows ordered by nameCn the same way observeAll orders them.
   */
  public override suspend fun searchRows(): List<OperatorSearchRow> {
    val _sql: String = """
        SELECT entityId AS entityId, nameCn AS nameCn, nameEn AS nameEn,
               operatorClass AS operatorClass, faction AS faction,
               race AS race, branch AS branch,
               selectedAvatar AS selectedAvatar, avatarPaths AS avatarPaths
        FROM operator
        WHERE entityId <> 'Doctor'
        ORDER BY nameCn ASC
        """
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indexes are fixed positions rather than name lookups because the SELECT list sets the
        // column order explicitly. Reordering, adding or removing a selected column means
        // renumbering these constants to match.
        val _columnIndexOfEntityId: Int = 0
        val _columnIndexOfNameCn: Int = 1
        val _columnIndexOfNameEn: Int = 2
        val _columnIndexOfOperatorClass: Int = 3
        val _columnIndexOfFaction: Int = 4
        val _columnIndexOfRace: Int = 5
        val _columnIndexOfBranch: Int = 6
        val _columnIndexOfSelectedAvatar: Int = 7
        val _columnIndexOfAvatarPaths: Int = 8
        val _result: MutableList<OperatorSearchRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: OperatorSearchRow
          val _tmpEntityId: String
          _tmpEntityId = _stmt.getText(_columnIndexOfEntityId)
          val _tmpNameCn: String
          _tmpNameCn = _stmt.getText(_columnIndexOfNameCn)
          val _tmpNameEn: String
          _tmpNameEn = _stmt.getText(_columnIndexOfNameEn)
          val _tmpOperatorClass: String
          _tmpOperatorClass = _stmt.getText(_columnIndexOfOperatorClass)
          val _tmpFaction: String
          _tmpFaction = _stmt.getText(_columnIndexOfFaction)
          val _tmpRace: String
          _tmpRace = _stmt.getText(_columnIndexOfRace)
          val _tmpBranch: String
          _tmpBranch = _stmt.getText(_columnIndexOfBranch)
          // selectedAvatar and avatarPaths are the only nullable fields in the projection. The
          // seven before them are read with getText and no null check.
          val _tmpSelectedAvatar: String?
          if (_stmt.isNull(_columnIndexOfSelectedAvatar)) {
            _tmpSelectedAvatar = null
          } else {
            _tmpSelectedAvatar = _stmt.getText(_columnIndexOfSelectedAvatar)
          }
          val _tmpAvatarPaths: String?
          if (_stmt.isNull(_columnIndexOfAvatarPaths)) {
            _tmpAvatarPaths = null
          } else {
            _tmpAvatarPaths = _stmt.getText(_columnIndexOfAvatarPaths)
          }
          // OperatorSearchRow arguments follow the SELECT order, which differs from the entity
          // order: operatorClass and faction come before race and branch here.
          _item = OperatorSearchRow(_tmpEntityId,_tmpNameCn,_tmpNameEn,_tmpOperatorClass,_tmpFaction,_tmpRace,_tmpBranch,_tmpSelectedAvatar,_tmpAvatarPaths)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Single-row form of searchRows. It does not apply the 'Doctor' exclusion, so asking for that id
   * returns its row when one exists. It returns null when no row matches.
   */
  public override suspend fun searchRowById(id: String): OperatorSearchRow? {
    val _sql: String = """
        SELECT entityId AS entityId, nameCn AS nameCn, nameEn AS nameEn,
               operatorClass AS operatorClass, faction AS faction,
               race AS race, branch AS branch,
               selectedAvatar AS selectedAvatar, avatarPaths AS avatarPaths
        FROM operator
        WHERE entityId = ?
        """
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Binding happens before the column constants, but that order does not matter because the
        // constants are plain numbers and nothing is read until step runs.
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfEntityId: Int = 0
        val _columnIndexOfNameCn: Int = 1
        val _columnIndexOfNameEn: Int = 2
        val _columnIndexOfOperatorClass: Int = 3
        val _columnIndexOfFaction: Int = 4
        val _columnIndexOfRace: Int = 5
        val _columnIndexOfBranch: Int = 6
        val _columnIndexOfSelectedAvatar: Int = 7
        val _columnIndexOfAvatarPaths: Int = 8
        // As with byId, only the first matching row is read, and a missing id gives null.
        val _result: OperatorSearchRow?
        if (_stmt.step()) {
          val _tmpEntityId: String
          _tmpEntityId = _stmt.getText(_columnIndexOfEntityId)
          val _tmpNameCn: String
          _tmpNameCn = _stmt.getText(_columnIndexOfNameCn)
          val _tmpNameEn: String
          _tmpNameEn = _stmt.getText(_columnIndexOfNameEn)
          val _tmpOperatorClass: String
          _tmpOperatorClass = _stmt.getText(_columnIndexOfOperatorClass)
          val _tmpFaction: String
          _tmpFaction = _stmt.getText(_columnIndexOfFaction)
          val _tmpRace: String
          _tmpRace = _stmt.getText(_columnIndexOfRace)
          val _tmpBranch: String
          _tmpBranch = _stmt.getText(_columnIndexOfBranch)
          val _tmpSelectedAvatar: String?
          if (_stmt.isNull(_columnIndexOfSelectedAvatar)) {
            _tmpSelectedAvatar = null
          } else {
            _tmpSelectedAvatar = _stmt.getText(_columnIndexOfSelectedAvatar)
          }
          val _tmpAvatarPaths: String?
          if (_stmt.isNull(_columnIndexOfAvatarPaths)) {
            _tmpAvatarPaths = null
          } else {
            _tmpAvatarPaths = _stmt.getText(_columnIndexOfAvatarPaths)
          }
          _result = OperatorSearchRow(_tmpEntityId,_tmpNameCn,_tmpNameEn,_tmpOperatorClass,_tmpFaction,_tmpRace,_tmpBranch,_tmpSelectedAvatar,_tmpAvatarPaths)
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
   * Ids of rows stored with isCustom 0. A row holding any value other than 0 or 1 would appear
   * neither here nor in customOperators.
   */
  public override suspend fun builtinIds(): List<String> {
    val _sql: String = "SELECT entityId FROM operator WHERE isCustom = 0"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          // entityId is the only selected column and sits at position 0.
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts rows with isCustom 0, using the same filter as builtinIds, so the count equals that
   * list's size at a given moment. The single-row rule from count applies: an empty table gives 0.
   */
  public override suspend fun builtinCount(): Int {
    val _sql: String = "SELECT COUNT(*) FROM operator WHERE isCustom = 0"
    return performSuspending(__db, true, false) { _connection ->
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
   * Full entities for rows stored with isCustom 1, in no guaranteed order. The mapping is the same
   * column-by-column mapping as allOnce.
   */
  public override suspend fun customOperators(): List<OperatorEntity> {
    val _sql: String = "SELECT * FROM operator WHERE isCustom = 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Name-based index lookup, as in the other SELECT * readers, because the column order
        // comes from the table definition.
        val _columnIndexOfEntityId: Int = getColumnIndexOrThrow(_stmt, "entityId")
        val _columnIndexOfNameCn: Int = getColumnIndexOrThrow(_stmt, "nameCn")
        val _columnIndexOfNameEn: Int = getColumnIndexOrThrow(_stmt, "nameEn")
        val _columnIndexOfRace: Int = getColumnIndexOrThrow(_stmt, "race")
        val _columnIndexOfOperatorClass: Int = getColumnIndexOrThrow(_stmt, "operatorClass")
        val _columnIndexOfBranch: Int = getColumnIndexOrThrow(_stmt, "branch")
        val _columnIndexOfFaction: Int = getColumnIndexOrThrow(_stmt, "faction")
        val _columnIndexOfAvatarPath: Int = getColumnIndexOrThrow(_stmt, "avatarPath")
        val _columnIndexOfImagePaths: Int = getColumnIndexOrThrow(_stmt, "imagePaths")
        val _columnIndexOfPackJson: Int = getColumnIndexOrThrow(_stmt, "packJson")
        val _columnIndexOfUserEdited: Int = getColumnIndexOrThrow(_stmt, "userEdited")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfPackJsonBackup: Int = getColumnIndexOrThrow(_stmt, "packJsonBackup")
        val _columnIndexOfSelectedSkin: Int = getColumnIndexOrThrow(_stmt, "selectedSkin")
        val _columnIndexOfSkinImages: Int = getColumnIndexOrThrow(_stmt, "skinImages")
        val _columnIndexOfAvatarPaths: Int = getColumnIndexOrThrow(_stmt, "avatarPaths")
        val _columnIndexOfSelectedAvatar: Int = getColumnIndexOrThrow(_stmt, "selectedAvatar")
        val _columnIndexOfTimeMode: Int = getColumnIndexOrThrow(_stmt, "timeMode")
        val _columnIndexOfCustomTime: Int = getColumnIndexOrThrow(_stmt, "customTime")
        val _columnIndexOfReplyCount: Int = getColumnIndexOrThrow(_stmt, "replyCount")
        val _columnIndexOfReplyCountWeight: Int = getColumnIndexOrThrow(_stmt, "replyCountWeight")
        val _columnIndexOfReplyLengthLevel: Int = getColumnIndexOrThrow(_stmt, "replyLengthLevel")
        val _columnIndexOfReplyLengthWeight: Int = getColumnIndexOrThrow(_stmt, "replyLengthWeight")
        val _columnIndexOfIsCustom: Int = getColumnIndexOrThrow(_stmt, "isCustom")
        val _columnIndexOfSelectedPortrait: Int = getColumnIndexOrThrow(_stmt, "selectedPortrait")
        val _result: MutableList<OperatorEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: OperatorEntity
          val _tmpEntityId: String
          _tmpEntityId = _stmt.getText(_columnIndexOfEntityId)
          val _tmpNameCn: String
          _tmpNameCn = _stmt.getText(_columnIndexOfNameCn)
          val _tmpNameEn: String
          _tmpNameEn = _stmt.getText(_columnIndexOfNameEn)
          val _tmpRace: String
          _tmpRace = _stmt.getText(_columnIndexOfRace)
          val _tmpOperatorClass: String
          _tmpOperatorClass = _stmt.getText(_columnIndexOfOperatorClass)
          val _tmpBranch: String
          _tmpBranch = _stmt.getText(_columnIndexOfBranch)
          val _tmpFaction: String
          _tmpFaction = _stmt.getText(_columnIndexOfFaction)
          val _tmpAvatarPath: String?
          if (_stmt.isNull(_columnIndexOfAvatarPath)) {
            _tmpAvatarPath = null
          } else {
            _tmpAvatarPath = _stmt.getText(_columnIndexOfAvatarPath)
          }
          val _tmpImagePaths: String
          _tmpImagePaths = _stmt.getText(_columnIndexOfImagePaths)
          val _tmpPackJson: String
          _tmpPackJson = _stmt.getText(_columnIndexOfPackJson)
          val _tmpUserEdited: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfUserEdited).toInt()
          _tmpUserEdited = _tmp != 0
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpPackJsonBackup: String?
          if (_stmt.isNull(_columnIndexOfPackJsonBackup)) {
            _tmpPackJsonBackup = null
          } else {
            _tmpPackJsonBackup = _stmt.getText(_columnIndexOfPackJsonBackup)
          }
          val _tmpSelectedSkin: String?
          if (_stmt.isNull(_columnIndexOfSelectedSkin)) {
            _tmpSelectedSkin = null
          } else {
            _tmpSelectedSkin = _stmt.getText(_columnIndexOfSelectedSkin)
          }
          val _tmpSkinImages: String?
          if (_stmt.isNull(_columnIndexOfSkinImages)) {
            _tmpSkinImages = null
          } else {
            _tmpSkinImages = _stmt.getText(_columnIndexOfSkinImages)
          }
          val _tmpAvatarPaths: String?
          if (_stmt.isNull(_columnIndexOfAvatarPaths)) {
            _tmpAvatarPaths = null
          } else {
            _tmpAvatarPaths = _stmt.getText(_columnIndexOfAvatarPaths)
          }
          val _tmpSelectedAvatar: String?
          if (_stmt.isNull(_columnIndexOfSelectedAvatar)) {
            _tmpSelectedAvatar = null
          } else {
            _tmpSelectedAvatar = _stmt.getText(_columnIndexOfSelectedAvatar)
          }
          val _tmpTimeMode: String?
          if (_stmt.isNull(_columnIndexOfTimeMode)) {
            _tmpTimeMode = null
          } else {
            _tmpTimeMode = _stmt.getText(_columnIndexOfTimeMode)
          }
          val _tmpCustomTime: String?
          if (_stmt.isNull(_columnIndexOfCustomTime)) {
            _tmpCustomTime = null
          } else {
            _tmpCustomTime = _stmt.getText(_columnIndexOfCustomTime)
          }
          val _tmpReplyCount: Int
          _tmpReplyCount = _stmt.getLong(_columnIndexOfReplyCount).toInt()
          val _tmpReplyCountWeight: Float
          _tmpReplyCountWeight = _stmt.getDouble(_columnIndexOfReplyCountWeight).toFloat()
          val _tmpReplyLengthLevel: Int
          _tmpReplyLengthLevel = _stmt.getLong(_columnIndexOfReplyLengthLevel).toInt()
          val _tmpReplyLengthWeight: Float
          _tmpReplyLengthWeight = _stmt.getDouble(_columnIndexOfReplyLengthWeight).toFloat()
          val _tmpIsCustom: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsCustom).toInt()
          _tmpIsCustom = _tmp_1 != 0
          val _tmpSelectedPortrait: String?
          if (_stmt.isNull(_columnIndexOfSelectedPortrait)) {
            _tmpSelectedPortrait = null
          } else {
            _tmpSelectedPortrait = _stmt.getText(_columnIndexOfSelectedPortrait)
          }
          // Same positional OperatorEntity construction as the other full-row readers. A change to
          // the entity's constructor must be repeated in all five places that build it.
          _item = OperatorEntity(_tmpEntityId,_tmpNameCn,_tmpNameEn,_tmpRace,_tmpOperatorClass,_tmpBranch,_tmpFaction,_tmpAvatarPath,_tmpImagePaths,_tmpPackJson,_tmpUserEdited,_tmpUpdatedAt,_tmpPackJsonBackup,_tmpSelectedSkin,_tmpSkinImages,_tmpAvatarPaths,_tmpSelectedAvatar,_tmpTimeMode,_tmpCustomTime,_tmpReplyCount,_tmpReplyCountWeight,_tmpReplyLengthLevel,_tmpReplyLengthWeight,_tmpIsCustom,_tmpSelectedPortrait)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes the row with this id only when it is marked custom. For a built-in row, or an id with
   * no row, nothing is deleted and 0 is returned, so callers can tell from the result whether a
   * row was removed.
   */
  public override suspend fun deleteCustomById(id: String): Int {
    val _sql: String = "DELETE FROM operator WHERE entityId = ? AND isCustom = 1"
    // Runs as a write inside a transaction, so the delete and the changed-row count that follows
    // it use the same connection.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        // step executes the DELETE. Its boolean result is ignored because a DELETE returns no
        // rows.
        _stmt.step()
        // Reads SQLite's count of rows changed by the most recent statement on this connection,
        // which is the DELETE just run. The result is 0 or 1 for a single matching id.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * The list is empty because every column maps directly to String, Long, Double or an
     * integer-encoded Boolean, so no type converters are required.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
