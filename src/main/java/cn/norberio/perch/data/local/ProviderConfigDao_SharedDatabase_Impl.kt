/*
 * Stores and reads provider_config rows through a Room database. One insert adapter writes a whole
 * ProviderConfigEntity by binding its fourteen fields to an INSERT OR REPLACE. The entity queries
 * map rows back by looking up each column's index by name. All work goes through the RoomDatabase
 * held in __db. Writes run in a transaction, one-shot reads run read-only, and observeAll returns
 * a Flow that re-runs its query whenever the table changes. listAll and observeAll use the same
 * ORDER BY, and maxOrder and setOrder work on the sortOrder column that ordering sorts by.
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
 * Implements ProviderConfigDao against the database passed in; it keeps no copy of any rows, so
 * each call prepares and runs its own statement.
 */
public class ProviderConfigDao_SharedDatabase_Impl(
  __db: RoomDatabase,
) : ProviderConfigDao {
  /**
   * The database every method runs against; it is set once in init and never reassigned.
   */
  private val __db: RoomDatabase

  /**
   * Created once per DAO and reused by every upsert; its SQL column list and its bind positions
   * must stay in step with each other.
   */
  private val __insertAdapterOfProviderConfigEntity: EntityInsertAdapter<ProviderConfigEntity>
        = object : EntityInsertAdapter<ProviderConfigEntity>() {
    // INSERT OR REPLACE means a new row that clashes with an existing one on a primary or unique
    // key replaces it, so upsert both creates rows and overwrites them.
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `provider_config` (`id`,`baseUrl`,`model`,`keyIv`,`keyCipher`,`sortOrder`,`createdAt`,`displayName`,`vendorId`,`protocol`,`thinkingEnabled`,`thinkingLevel`,`thinkingBudget`,`maxOutputTokens`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    // Placeholders are 1-based and follow the column list, from id at 1 and baseUrl at 2 through
    // to maxOutputTokens at 14; swapping two binds would store values in the wrong columns without
    // any error.
    protected override fun bind(statement: SQLiteStatement, entity: ProviderConfigEntity) {
      // id, baseUrl and model are non-null in the entity, so they are bound without a null check.
      statement.bindText(1, entity.id)
      statement.bindText(2, entity.baseUrl)
      statement.bindText(3, entity.model)
      // Each nullable field is read into a local once and bound as SQL NULL when absent, because
      // bindText and bindLong take only non-null values.
      val _tmpKeyIv: String? = entity.keyIv
      if (_tmpKeyIv == null) {
        statement.bindNull(4)
      } else {
        statement.bindText(4, _tmpKeyIv)
      }
      val _tmpKeyCipher: String? = entity.keyCipher
      if (_tmpKeyCipher == null) {
        statement.bindNull(5)
      } else {
        statement.bindText(5, _tmpKeyCipher)
      }
      // sortOrder is an Int widened to the Long that bindLong takes; the readers narrow it back
      // with toInt, so a value written here reads back unchanged.
      statement.bindLong(6, entity.sortOrder.toLong())
      // createdAt is already a Long and is stored as-is; together with sortOrder it decides the
      // order that listAll and observeAll return.
      statement.bindLong(7, entity.createdAt)
      val _tmpDisplayName: String? = entity.displayName
      if (_tmpDisplayName == null) {
        statement.bindNull(8)
      } else {
        statement.bindText(8, _tmpDisplayName)
      }
      val _tmpVendorId: String? = entity.vendorId
      if (_tmpVendorId == null) {
        statement.bindNull(9)
      } else {
        statement.bindText(9, _tmpVendorId)
      }
      val _tmpProtocol: String? = entity.protocol
      if (_tmpProtocol == null) {
        statement.bindNull(10)
      } else {
        statement.bindText(10, _tmpProtocol)
      }
      // thinkingEnabled is an Int, not a Boolean, so the number it holds is stored as given, and
      // null stays distinct from 0.
      val _tmpThinkingEnabled: Int? = entity.thinkingEnabled
      if (_tmpThinkingEnabled == null) {
        statement.bindNull(11)
      } else {
        statement.bindLong(11, _tmpThinkingEnabled.toLong())
      }
      val _tmpThinkingLevel: String? = entity.thinkingLevel
      if (_tmpThinkingLevel == null) {
        statement.bindNull(12)
      } else {
        statement.bindText(12, _tmpThinkingLevel)
      }
      // thinkingBudget and maxOutputTokens follow the same pattern: null is kept as NULL rather
      // than turned into 0, so readers can tell an unset value from a zero one.
      val _tmpThinkingBudget: Int? = entity.thinkingBudget
      if (_tmpThinkingBudget == null) {
        statement.bindNull(13)
      } else {
        statement.bindLong(13, _tmpThinkingBudget.toLong())
      }
      val _tmpMaxOutputTokens: Int? = entity.maxOutputTokens
      if (_tmpMaxOutputTokens == null) {
        statement.bindNull(14)
      } else {
        statement.bindLong(14, _tmpMaxOutputTokens.toLong())
      }
    }
  }

  /**
   * Assigns the constructor's database. The adapter initializer above never reads __db, so it is
   * safe for it to run before this block.
   */
  init {
    this.__db = __db
  }

  /**
   * Passes read-only false and in-transaction true, so the replace is applied as one unit and
   * observers of provider_config see it only once it commits.
   */
  public override suspend fun upsert(entity: ProviderConfigEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfProviderConfigEntity.insert(_connection, entity)
  }

  // Runs the interface's default reorder logic inside a single transaction
  public override suspend fun reorder(ids: List<String>): Unit = performInTransactionSuspending(__db) {
    // super runs the interface's own body of reorder. Any writes it makes through this DAO join
    // the surrounding transaction, so they either commit together or, if one throws, roll back
    // together.
    super@ProviderConfigDao_SharedDatabase_Impl.reorder(ids)
  }

  /**
   * Emits the full ordered list now and again after each invalidation of provider_config; the
   * table name passed here is what ties writes on that table to a re-run of this block.
   */
  public override fun observeAll(): Flow<List<ProviderConfigEntity>> = createFlow(__db, false,
      arrayOf("provider_config")) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("SELECT * FROM provider_config ORDER BY sortOrder ASC, createdAt ASC")
    // The statement is closed in finally, so it is released even when a column lookup or a row
    // read throws.
    try {
      // Column indexes are looked up by name once, before stepping, so the reads below do not
      // depend on the column order of SELECT *; a missing column throws here instead of yielding
      // wrong data.
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfBaseUrl: Int = getColumnIndexOrThrow(_stmt, "baseUrl")
      val _columnIndexOfModel: Int = getColumnIndexOrThrow(_stmt, "model")
      val _columnIndexOfKeyIv: Int = getColumnIndexOrThrow(_stmt, "keyIv")
      val _columnIndexOfKeyCipher: Int = getColumnIndexOrThrow(_stmt, "keyCipher")
      val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sortOrder")
      val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
      val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
      val _columnIndexOfVendorId: Int = getColumnIndexOrThrow(_stmt, "vendorId")
      val _columnIndexOfProtocol: Int = getColumnIndexOrThrow(_stmt, "protocol")
      val _columnIndexOfThinkingEnabled: Int = getColumnIndexOrThrow(_stmt, "thinkingEnabled")
      val _columnIndexOfThinkingLevel: Int = getColumnIndexOrThrow(_stmt, "thinkingLevel")
      val _columnIndexOfThinkingBudget: Int = getColumnIndexOrThrow(_stmt, "thinkingBudget")
      val _columnIndexOfMaxOutputTokens: Int = getColumnIndexOrThrow(_stmt, "maxOutputTokens")
      // Stays empty when the table has no rows, so the Flow then emits an empty list.
      val _result: MutableList<ProviderConfigEntity> = mutableListOf()
      // Each step yields one row, sorted by sortOrder with createdAt breaking ties; for example,
      // rows with (sortOrder, createdAt) of (1, 200), (0, 300) and (1, 100) come out as (0, 300),
      // (1, 100), (1, 200).
      while (_stmt.step()) {
        val _item: ProviderConfigEntity
        val _tmpId: String
        // Non-null columns are read directly with getText, with no isNull check before them.
        _tmpId = _stmt.getText(_columnIndexOfId)
        val _tmpBaseUrl: String
        _tmpBaseUrl = _stmt.getText(_columnIndexOfBaseUrl)
        val _tmpModel: String
        _tmpModel = _stmt.getText(_columnIndexOfModel)
        val _tmpKeyIv: String?
        if (_stmt.isNull(_columnIndexOfKeyIv)) {
          _tmpKeyIv = null
        } else {
          _tmpKeyIv = _stmt.getText(_columnIndexOfKeyIv)
        }
        val _tmpKeyCipher: String?
        if (_stmt.isNull(_columnIndexOfKeyCipher)) {
          _tmpKeyCipher = null
        } else {
          _tmpKeyCipher = _stmt.getText(_columnIndexOfKeyCipher)
        }
        val _tmpSortOrder: Int
        // Read as a Long and narrowed to Int to match the entity field.
        _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt()
        val _tmpCreatedAt: Long
        _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
        val _tmpDisplayName: String?
        if (_stmt.isNull(_columnIndexOfDisplayName)) {
          _tmpDisplayName = null
        } else {
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
        }
        val _tmpVendorId: String?
        if (_stmt.isNull(_columnIndexOfVendorId)) {
          _tmpVendorId = null
        } else {
          _tmpVendorId = _stmt.getText(_columnIndexOfVendorId)
        }
        val _tmpProtocol: String?
        if (_stmt.isNull(_columnIndexOfProtocol)) {
          _tmpProtocol = null
        } else {
          _tmpProtocol = _stmt.getText(_columnIndexOfProtocol)
        }
        val _tmpThinkingEnabled: Int?
        if (_stmt.isNull(_columnIndexOfThinkingEnabled)) {
          _tmpThinkingEnabled = null
        } else {
          // Read as a number and narrowed with toInt, matching how the insert adapter stored the
          // Int.
          _tmpThinkingEnabled = _stmt.getLong(_columnIndexOfThinkingEnabled).toInt()
        }
        val _tmpThinkingLevel: String?
        if (_stmt.isNull(_columnIndexOfThinkingLevel)) {
          _tmpThinkingLevel = null
        } else {
          _tmpThinkingLevel = _stmt.getText(_columnIndexOfThinkingLevel)
        }
        val _tmpThinkingBudget: Int?
        if (_stmt.isNull(_columnIndexOfThinkingBudget)) {
          _tmpThinkingBudget = null
        } else {
          _tmpThinkingBudget = _stmt.getLong(_columnIndexOfThinkingBudget).toInt()
        }
        val _tmpMaxOutputTokens: Int?
        if (_stmt.isNull(_columnIndexOfMaxOutputTokens)) {
          _tmpMaxOutputTokens = null
        } else {
          _tmpMaxOutputTokens = _stmt.getLong(_columnIndexOfMaxOutputTokens).toInt()
        }
        // The arguments are positional and follow the ProviderConfigEntity constructor order,
        // which is the same order as the insert's column list.
        _item = ProviderConfigEntity(_tmpId,_tmpBaseUrl,_tmpModel,_tmpKeyIv,_tmpKeyCipher,_tmpSortOrder,_tmpCreatedAt,_tmpDisplayName,_tmpVendorId,_tmpProtocol,_tmpThinkingEnabled,_tmpThinkingLevel,_tmpThinkingBudget,_tmpMaxOutputTokens)
        _result.add(_item)
      }
      // The list built in this run is the value the Flow emits for it.
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Runs the same query and mapping as observeAll, but only once: read-only and outside a
   * transaction, it returns a snapshot that does not update afterwards.
   */
  public override suspend fun listAll(): List<ProviderConfigEntity> = performSuspending(__db, true,
      false) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("SELECT * FROM provider_config ORDER BY sortOrder ASC, createdAt ASC")
    try {
      // Indexes are looked up on every call, because each call prepares a fresh statement.
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfBaseUrl: Int = getColumnIndexOrThrow(_stmt, "baseUrl")
      val _columnIndexOfModel: Int = getColumnIndexOrThrow(_stmt, "model")
      val _columnIndexOfKeyIv: Int = getColumnIndexOrThrow(_stmt, "keyIv")
      val _columnIndexOfKeyCipher: Int = getColumnIndexOrThrow(_stmt, "keyCipher")
      val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sortOrder")
      val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
      val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
      val _columnIndexOfVendorId: Int = getColumnIndexOrThrow(_stmt, "vendorId")
      val _columnIndexOfProtocol: Int = getColumnIndexOrThrow(_stmt, "protocol")
      val _columnIndexOfThinkingEnabled: Int = getColumnIndexOrThrow(_stmt, "thinkingEnabled")
      val _columnIndexOfThinkingLevel: Int = getColumnIndexOrThrow(_stmt, "thinkingLevel")
      val _columnIndexOfThinkingBudget: Int = getColumnIndexOrThrow(_stmt, "thinkingBudget")
      val _columnIndexOfMaxOutputTokens: Int = getColumnIndexOrThrow(_stmt, "maxOutputTokens")
      val _result: MutableList<ProviderConfigEntity> = mutableListOf()
      // An empty table skips the loop and returns an empty list, not null.
      while (_stmt.step()) {
        val _item: ProviderConfigEntity
        val _tmpId: String
        _tmpId = _stmt.getText(_columnIndexOfId)
        val _tmpBaseUrl: String
        _tmpBaseUrl = _stmt.getText(_columnIndexOfBaseUrl)
        val _tmpModel: String
        _tmpModel = _stmt.getText(_columnIndexOfModel)
        val _tmpKeyIv: String?
        if (_stmt.isNull(_columnIndexOfKeyIv)) {
          _tmpKeyIv = null
        } else {
          _tmpKeyIv = _stmt.getText(_columnIndexOfKeyIv)
        }
        val _tmpKeyCipher: String?
        if (_stmt.isNull(_columnIndexOfKeyCipher)) {
          _tmpKeyCipher = null
        } else {
          _tmpKeyCipher = _stmt.getText(_columnIndexOfKeyCipher)
        }
        val _tmpSortOrder: Int
        _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt()
        val _tmpCreatedAt: Long
        _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
        val _tmpDisplayName: String?
        if (_stmt.isNull(_columnIndexOfDisplayName)) {
          _tmpDisplayName = null
        } else {
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
        }
        val _tmpVendorId: String?
        if (_stmt.isNull(_columnIndexOfVendorId)) {
          _tmpVendorId = null
        } else {
          _tmpVendorId = _stmt.getText(_columnIndexOfVendorId)
        }
        val _tmpProtocol: String?
        if (_stmt.isNull(_columnIndexOfProtocol)) {
          _tmpProtocol = null
        } else {
          _tmpProtocol = _stmt.getText(_columnIndexOfProtocol)
        }
        val _tmpThinkingEnabled: Int?
        if (_stmt.isNull(_columnIndexOfThinkingEnabled)) {
          _tmpThinkingEnabled = null
        } else {
          _tmpThinkingEnabled = _stmt.getLong(_columnIndexOfThinkingEnabled).toInt()
        }
        val _tmpThinkingLevel: String?
        if (_stmt.isNull(_columnIndexOfThinkingLevel)) {
          _tmpThinkingLevel = null
        } else {
          _tmpThinkingLevel = _stmt.getText(_columnIndexOfThinkingLevel)
        }
        val _tmpThinkingBudget: Int?
        if (_stmt.isNull(_columnIndexOfThinkingBudget)) {
          _tmpThinkingBudget = null
        } else {
          _tmpThinkingBudget = _stmt.getLong(_columnIndexOfThinkingBudget).toInt()
        }
        val _tmpMaxOutputTokens: Int?
        if (_stmt.isNull(_columnIndexOfMaxOutputTokens)) {
          _tmpMaxOutputTokens = null
        } else {
          _tmpMaxOutputTokens = _stmt.getLong(_columnIndexOfMaxOutputTokens).toInt()
        }
        // Rows are appended in query order, so the returned list is already sorted and callers
        // need not sort it again.
        _item = ProviderConfigEntity(_tmpId,_tmpBaseUrl,_tmpModel,_tmpKeyIv,_tmpKeyCipher,_tmpSortOrder,_tmpCreatedAt,_tmpDisplayName,_tmpVendorId,_tmpProtocol,_tmpThinkingEnabled,_tmpThinkingLevel,_tmpThinkingBudget,_tmpMaxOutputTokens)
        _result.add(_item)
      }
      _result
    } finally {
      // Closing here releases the statement whether the loop finished or a read threw.
      _stmt.close()
    }
  }

  /**
   * Looks up a single row by id and returns null when no row matches.
   */
  public override suspend fun byId(id: String): ProviderConfigEntity? = performSuspending(__db, true,
      false) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("SELECT * FROM provider_config WHERE id = ?")
    try {
      var _argIndex: Int = 1
      // The id is bound as a parameter rather than spliced into the SQL, so every character in it
      // is matched literally.
      _stmt.bindText(_argIndex, id)
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfBaseUrl: Int = getColumnIndexOrThrow(_stmt, "baseUrl")
      val _columnIndexOfModel: Int = getColumnIndexOrThrow(_stmt, "model")
      val _columnIndexOfKeyIv: Int = getColumnIndexOrThrow(_stmt, "keyIv")
      val _columnIndexOfKeyCipher: Int = getColumnIndexOrThrow(_stmt, "keyCipher")
      val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sortOrder")
      val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
      val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
      val _columnIndexOfVendorId: Int = getColumnIndexOrThrow(_stmt, "vendorId")
      val _columnIndexOfProtocol: Int = getColumnIndexOrThrow(_stmt, "protocol")
      val _columnIndexOfThinkingEnabled: Int = getColumnIndexOrThrow(_stmt, "thinkingEnabled")
      val _columnIndexOfThinkingLevel: Int = getColumnIndexOrThrow(_stmt, "thinkingLevel")
      val _columnIndexOfThinkingBudget: Int = getColumnIndexOrThrow(_stmt, "thinkingBudget")
      val _columnIndexOfMaxOutputTokens: Int = getColumnIndexOrThrow(_stmt, "maxOutputTokens")
      val _result: ProviderConfigEntity?
      if (_stmt.step()) {
        val _tmpId: String
        _tmpId = _stmt.getText(_columnIndexOfId)
        val _tmpBaseUrl: String
        _tmpBaseUrl = _stmt.getText(_columnIndexOfBaseUrl)
        val _tmpModel: String
        _tmpModel = _stmt.getText(_columnIndexOfModel)
        val _tmpKeyIv: String?
        if (_stmt.isNull(_columnIndexOfKeyIv)) {
          _tmpKeyIv = null
        } else {
          _tmpKeyIv = _stmt.getText(_columnIndexOfKeyIv)
        }
        val _tmpKeyCipher: String?
        if (_stmt.isNull(_columnIndexOfKeyCipher)) {
          _tmpKeyCipher = null
        } else {
          _tmpKeyCipher = _stmt.getText(_columnIndexOfKeyCipher)
        }
        val _tmpSortOrder: Int
        _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt()
        val _tmpCreatedAt: Long
        _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
        val _tmpDisplayName: String?
        if (_stmt.isNull(_columnIndexOfDisplayName)) {
          _tmpDisplayName = null
        } else {
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
        }
        val _tmpVendorId: String?
        if (_stmt.isNull(_columnIndexOfVendorId)) {
          _tmpVendorId = null
        } else {
          _tmpVendorId = _stmt.getText(_columnIndexOfVendorId)
        }
        val _tmpProtocol: String?
        if (_stmt.isNull(_columnIndexOfProtocol)) {
          _tmpProtocol = null
        } else {
          _tmpProtocol = _stmt.getText(_columnIndexOfProtocol)
        }
        val _tmpThinkingEnabled: Int?
        if (_stmt.isNull(_columnIndexOfThinkingEnabled)) {
          _tmpThinkingEnabled = null
        } else {
          _tmpThinkingEnabled = _stmt.getLong(_columnIndexOfThinkingEnabled).toInt()
        }
        val _tmpThinkingLevel: String?
        if (_stmt.isNull(_columnIndexOfThinkingLevel)) {
          _tmpThinkingLevel = null
        } else {
          _tmpThinkingLevel = _stmt.getText(_columnIndexOfThinkingLevel)
        }
        val _tmpThinkingBudget: Int?
        if (_stmt.isNull(_columnIndexOfThinkingBudget)) {
          _tmpThinkingBudget = null
        } else {
          _tmpThinkingBudget = _stmt.getLong(_columnIndexOfThinkingBudget).toInt()
        }
        val _tmpMaxOutputTokens: Int?
        if (_stmt.isNull(_columnIndexOfMaxOutputTokens)) {
          _tmpMaxOutputTokens = null
        } else {
          _tmpMaxOutputTokens = _stmt.getLong(_columnIndexOfMaxOutputTokens).toInt()
        }
        _result = ProviderConfigEntity(_tmpId,_tmpBaseUrl,_tmpModel,_tmpKeyIv,_tmpKeyCipher,_tmpSortOrder,_tmpCreatedAt,_tmpDisplayName,_tmpVendorId,_tmpProtocol,_tmpThinkingEnabled,_tmpThinkingLevel,_tmpThinkingBudget,_tmpMaxOutputTokens)
      } else {
        // An id with no row gives null rather than an exception.
        _result = null
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Returns the number of rows in provider_config.
   */
  public override suspend fun count(): Int = performSuspending(__db, true, false) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("SELECT COUNT(*) FROM provider_config")
    try {
      val _result: Int
      // COUNT(*) yields one row even for an empty table, so for an empty table step() succeeds and
      // the count column itself reads 0.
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

  /**
   * Returns the highest sortOrder, or -1 when the table is empty. Adding 1 therefore gives a value
   * above every existing order: an empty table gives 0, and rows at 0, 1 and 4 give 5.
   */
  public override suspend fun maxOrder(): Int = performSuspending(__db, true, false) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("SELECT COALESCE(MAX(sortOrder), -1) FROM provider_config")
    try {
      val _result: Int
      if (_stmt.step()) {
        val _tmp: Int
        // COALESCE turns the NULL that MAX returns for an empty table into -1, so getLong never
        // meets a NULL here.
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

  /**
   * Deletes the row with this id inside a write transaction; an unknown id deletes nothing and
   * does not throw.
   */
  public override suspend fun delete(id: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("DELETE FROM provider_config WHERE id = ?")
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      // step() executes the DELETE; its return value is ignored because the statement produces no
      // rows.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Updates one row's sortOrder in its own transaction; an id with no row changes nothing.
   */
  public override suspend fun setOrder(id: String, order: Int): Unit = performSuspending(__db,
      false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("UPDATE provider_config SET sortOrder = ? WHERE id = ?")
    try {
      var _argIndex: Int = 1
      // order goes to placeholder 1 (SET sortOrder) and id to placeholder 2 (WHERE id), matching
      // their order in the SQL.
      _stmt.bindLong(_argIndex, order.toLong())
      _argIndex = 2
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    /**
     * Reports an empty list: every field is bound and read with bindText, bindLong, getText or
     * getLong straight from its own Kotlin type, so this DAO needs no converter classes.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
